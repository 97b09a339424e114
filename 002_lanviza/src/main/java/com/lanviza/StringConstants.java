package com.lanviza;

public final class StringConstants {

    public static final String textA = shiftLetters("erfbyirqVagragNpgvivgvrf");
    public static final String textB = shiftLetters("vagragPngrtbel");
    public static final String textC = shiftLetters("vagragRkgen");
    public static final String textD = shiftLetters("grfgsnvel.frffvba.nqqRiragf");
    public static final String textE = shiftLetters("grfgsnvel.frffvba.nqqFperrafubg");
    public static final String textF = shiftLetters("grfgsnvel.frffvba.nqqOhvyqVasb");
    public static final String textG = shiftLetters("grfgsnvel.frffvba.nqqNhqvbErpbeqvat");
    public static final String textH = shiftLetters("grfgsnvel.frffvba.nqqPenfuErcbeg");
    public static final String textI = shiftLetters("grfgsnvel.frffvba.nqqHfreSrrqonpx");
    public static final String textJ = shiftLetters("grfgsnvel.frffvba.fgnegFrffvba");
    public static final String textK = shiftLetters("grfgsnvel.frffvba.erfhzrFrffvba");
    public static final String textL = shiftLetters("grfgsnvel.frffvba.perngrGrfgre");
    public static final String textM = shiftLetters("grfgsnvel.frffvba.irevslGrfgre");
    public static final String textN = shiftLetters("grfgsnvel.frffvba.frgHfreQngn");
    public static final String textO = shiftLetters("grfgsnvel.frffvba.nqqNabalzbhfPenfu");
    public static final String textP = shiftLetters("grfgsnvel.frffvba.pybfrCerivbhfFrffvba");
    public static final String textQ = shiftLetters("/flfgrz/ova/ybtpng -i oevrs");
    public static final String textR = shiftLetters("ABGVPR");
    public static final String textS = shiftLetters("Guvf ohvyq unf rkcverq.");
    public static final String textT = shiftLetters("pbz.grfgsnvel.grezfNccebirq");
    public static final String textU = shiftLetters("Fubjvat ohvyq rkcverq qvnybt");
    public static final String textV = shiftLetters("Pbhyqa'g pnyy znva npgvivgl");
    public static final String textW = shiftLetters("Jbhyq lbh yvxr gb cebivqr srrqonpx ?");
    public static final String textX = shiftLetters("pbz.grfgsnvel.vagrag.rkgen.gvzrfgnzc");
    public static final String textY = shiftLetters("pbz.grfgsnvel.vagrag.rkgen.srrqonpxBcgvbaf");
    public static final String textZ = shiftLetters("pbz.grfgsnvel.vagrag.rkgen.frffvbaGbxra");
    public static final String textAa = shiftLetters("pbz.grfgsnvel.vagrag.rkgen.freireRaqcbvag");
    public static final String textAb = shiftLetters("Fubjvat Cebivqr-Srrqonpx qvnybt");
    public static final String textAc = shiftLetters("Srrqonpx frag fhpprffshyyl");
    public static final String textAd = shiftLetters("Srrqonpx qryvirel snvyrq");
    public static final String textAe = shiftLetters("Srrqonpx pnapryyrq");

    public static final String textFa = shiftLetters("pbz.nqbor.nve.NVEJvaqbjFhesnprIvrj");
    public static final String textGa = shiftLetters("pbz.nafpn.pbeban.bcraty.PbebanTYFhesnprIvrj");
    public static final String textHa = shiftLetters("Bayl bar nppbhag ba qrivpr, fryrpgvat nhgbzngvpnyyl");
    public static final String textIa = shiftLetters("Pnhtug bhg bs zrzbel reebe va fraqFperrafubg");
    public static final String textJa = shiftLetters("gbxra");
    public static final String textKa = shiftLetters("fgnegGvzr");
    public static final String textLa = shiftLetters("qrivprQngn");
    public static final String textMa = shiftLetters("vafgnyyreCnpxntrAnzr");
    public static final String textNa = shiftLetters("ntragIrefvba");
    public static final String textOa = shiftLetters("irefvba");
    public static final String textPa = shiftLetters("Oynpx fperrafubg, vtabevat..");
    public static final String textQa = shiftLetters("Fraqvat fperrafubg sbe npgvivgl: ");
    public static final String textRa = shiftLetters("npgvivglAnzr");
    public static final String textSa = shiftLetters("sebzNpgvivgl");
    public static final String textTa = shiftLetters("vagragGlcr");
    public static final String textUa = shiftLetters("vagragNpgvba");
    public static final String textVa = shiftLetters("erdhrfgPbqr");
    public static final String textWa = shiftLetters("Jung vf lbhe r-znvy ?");
    public static final String textXa = shiftLetters("Nqq na r-znvy");
    public static final String textYa = shiftLetters("Na reebe bppheerq, cyrnfr gel ntnva yngre.");
    public static final String textZa = shiftLetters("Pbhyq abg pbaarpg gb freire. Cyrnfr znxr fher argjbex vf ninvynoyr naq gel ntnva.");

    public static final String textBa = shiftLetters("pbz.tbbtyr.nqf.NqIvrj");
    public static final String textBb = shiftLetters("zFhesnprUbyqre");
    public static final String textBc = shiftLetters("Pbairegvat zFhesnprUbyqre gb bhe bja pynff sbe gur svefg gvzr");
    public static final String textBd = shiftLetters("NveJvaqbjFhesnprIvrj vf abj cngpurq: ");
    public static final String textBe = shiftLetters("Pbhyq abg nyybpngr fperrafubg ovgznc, bhg bs zrzbel reebe");

    // These values are decoded but not kept
    static {
        shiftLetters("** Uryyb unkk0e! Guvf vf na rnfgre rtt, lbh ebpx! **");
        shiftLetters("Hcqngr Erdhverq");
        shiftLetters("Guvf irefvba unf rkcverq. Cyrnfr hcqngr lbhe ncc abj.");
        shiftLetters("Rkvg");
        shiftLetters("Fubjvat hctnqr erdhverq qvnybt");
        shiftLetters("qngn:vzntr/cat;onfr64,");
        shiftLetters(".grfgsnvel.perqf");
    }

    private static String upgradeUrlKey = "upgradeUrl";
    private static String appNameKey = "appName";
    private static String newVersionKey = "newVersion";
    private static String codeKey = "code";
    private static String failValue = "fail";
    private static String okValue = "ok";

    private static String buildExpiredAction = "com.lanviza.buildExpired";
    private static String isUpgradeMandatoryKey = "isUpgradeMandatory";

    private static String cpuKey = "cpu";
    private static String gpsKey = "gps";
    private static String wifiKey = "wifi";
    private static String logcatKey = "logcat";
    private static String sessionLengthKey = "session-length";
    private static String networkKey = "network";
    private static String batteryKey = "battery";
    private static String memoryKey = "memory";
    private static String micKey = "mic";
    private static String recordAudioKey = "record-audio";
    private static String anonymousValue = "anonymous";
    private static String phoneSignalKey = "phone-signal";
    private static String shakeKey = "shake";
    private static String screenshotIntervalKey = "screenshot-interval";
    private static String videoKey = "video";
    private static String videoWifiKey = "video=wifi";
    private static String videoQualityKey = "video-quality";
    private static String videoOnlyWifiKey = "video-only-wifi";
    private static String dataOnlyWifiKey = "data-only-wifi";
    private static String videoFrontCameraKey = "video-front-camera";
    private static String recordOnBackgroundKey = "record-on-background";
    private static String hideUserInputKey = "hide-user-input";
    private static String verifyEmailKey = "verify-email";
    private static String anrKey = "anr";
    private static String stacktraceKey = "lanviza-stacktrace";

    private static String taskNameKey = "taskName";
    private static String packageNameKey = "packageName";
    private static String classNameKey = "className";
    private static String iconKey = "icon";
    private static String utimeKey = "utime";
    private static String stimeKey = "stime";
    private static String threadsKey = "threads";
    private static String stateKey = "state";

    private static String drawViewTreeErrorMessage = "Exception while drawing view tree";

    private static String recorderThreadName = "lanviza-recorder";
    private static String screenshotThreadName = "lanviza-screenshot-handler";

    private static String undecodedText = "pbz.grfgsnvel.srrqonpxErcbegreRznvy";

    // Rotates each ASCII letter by 13 places, leaving other characters as they are
    private static String shiftLetters(String s) {
        StringBuilder shifted = new StringBuilder(s.length());

        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c >= 'a' && c <= 'm')
                c += 13;
            else if (c >= 'A' && c <= 'M')
                c += 13;
            else if (c >= 'n' && c <= 'z')
                c -= 13;
            else if (c >= 'N' && c <= 'Z')
                c -= 13;
            shifted.append(c);
        }

        return shifted.toString();
    }

}
