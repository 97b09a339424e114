/*
 * Holds the app's launch behind a tester consent prompt and tester identification, then hands
 * control to the host app's real main activity. onResume either shows the consent dialog or goes
 * straight to proceedToSession. That method picks one path: send hashed device account emails,
 * request a tester token for one account, or carry on as an anonymous session. Dialog clicks and
 * server responses come back through separate listener and callback objects that call the
 * package-level entry points near the end of the class. The known-tester and anonymous paths, and
 * onTesterReady, end in uploadAnonymousEvents, which schedules pending uploads and then starts the
 * main activity named in manifest meta-data. State shared across calls is the progressDialog field
 * and a consent flag kept in this activity's private preferences.
 */
package com.lanviza.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.ArrayAdapter;

import com.lanviza.ResourceStrings;
import com.lanviza.SessionConfig;
import com.lanviza.api.ApiClient;
import com.lanviza.upload.BackgroundUploader;
import com.lanviza.expiration.ExpiredSessionHandler;
import com.lanviza.internal.Bootstrap;
import com.lanviza.http.RequestParams;
import com.lanviza.http.ResponseCallback;
import com.lanviza.screenshot.AlphaRestorer;
import com.lanviza.DialogHelper;
import com.lanviza.util.AccountUtils;

import java.io.ByteArrayInputStream;
import java.security.MessageDigest;
import java.util.List;

/**
 * Never sets a content view; everything the user sees here is an AlertDialog or ProgressDialog
 * built on top of this activity.
 */
public class WelcomeActivity3 extends Activity {
    /**
     * Two embedded notice-icon images; loadNoticeIcon chooses between them by screen density and
     * decodes them at runtime.
     */
    private static final String largeIconBase64 = "iVBORw0KGgoAAAANSUhEUgAAAHgAAAB4CAIAAAC2BqGFAAAACXBIWXMAAAAAAAAAAAHqZRakAAAEJGlDQ1BJQ0MgUHJvZmlsZQAAOBGFVd9v21QUPolvUqQWPyBYR4eKxa9VU1u5GxqtxgZJk6XtShal6dgqJOQ6N4mpGwfb6baqT3uBNwb8AUDZAw9IPCENBmJ72fbAtElThyqqSUh76MQPISbtBVXhu3ZiJ1PEXPX6yznfOec7517bRD1fabWaGVWIlquunc8klZOnFpSeTYrSs9RLA9Sr6U4tkcvNEi7BFffO6+EdigjL7ZHu/k72I796i9zRiSJPwG4VHX0Z+AxRzNRrtksUvwf7+Gm3BtzzHPDTNgQCqwKXfZwSeNHHJz1OIT8JjtAq6xWtCLwGPLzYZi+3YV8DGMiT4VVuG7oiZpGzrZJhcs/hL49xtzH/Dy6bdfTsXYNY+5yluWO4D4neK/ZUvok/17X0HPBLsF+vuUlhfwX4j/rSfAJ4H1H0qZJ9dN7nR19frRTeBt4Fe9FwpwtN+2p1MXscGLHR9SXrmMgjONd1ZxKzpBeA71b4tNhj6JGoyFNp4GHgwUp9qplfmnFW5oTdy7NamcwCI49kv6fN5IAHgD+0rbyoBc3SOjczohbyS1drbq6pQdqumllRC/0ymTtej8gpbbuVwpQfyw66dqEZyxZKxtHpJn+tZnpnEdrYBbueF9qQn93S7HQGGHnYP7w6L+YGHNtd1FJitqPAR+hERCNOFi1i1alKO6RQnjKUxL1GNjwlMsiEhcPLYTEiT9ISbN15OY/jx4SMshe9LaJRpTvHr3C/ybFYP1PZAfwfYrPsMBtnE6SwN9ib7AhLwTrBDgUKcm06FSrTfSj187xPdVQWOk5Q8vxAfSiIUc7Z7xr6zY/+hpqwSyv0I0/QMTRb7RMgBxNodTfSPqdraz/sDjzKBrv4zu2+a2t0/HHzjd2Lbcc2sG7GtsL42K+xLfxtUgI7YHqKlqHK8HbCCXgjHT1cAdMlDetv4FnQ2lLasaOl6vmB0CMmwT/IPszSueHQqv6i/qluqF+oF9TfO2qEGTumJH0qfSv9KH0nfS/9TIp0Wboi/SRdlb6RLgU5u++9nyXYe69fYRPdil1o1WufNSdTTsp75BfllPy8/LI8G7AUuV8ek6fkvfDsCfbNDP0dvRh0CrNqTbV7LfEEGDQPJQadBtfGVMWEq3QWWdufk6ZSNsjG2PQjp3ZcnOWWing6noonSInvi0/Ex+IzAreevPhe+CawpgP1/pMTMDo64G0sTCXIM+KdOnFWRfQKdJvQzV1+Bt8OokmrdtY2yhVX2a+qrykJfMq4Ml3VR4cVzTQVz+UoNne4vcKLoyS+gyKO6EHe+75Fdt0Mbe5bRIf/wjvrVmhbqBN97RD1vxrahvBOfOYzoosH9bq94uejSOQGkVM6sN/7HelL4t10t9F4gPdVzydEOx83Gv+uNxo7XyL/FtFl8z9ZAHF4bBsrEwAACoNJREFUeAHtnctPG1cXwDF+gDF2MNgQXgbj8MZGBPiiiLaQZhEpVRefEinLrLLI7ltU6qJ/SXbdVkJJF22iJEDCG/IBERgwLwMxYGMGg/EbbEMPscTHB6nt8fieO6GDomjsOfeec373+M6d+xR9+PAhQ/gjTyCTvApBwykBATRSHAigBdCJCITD0f39/URSfLkv4YshbOw4OjpaXl622Ww7OzuPHz+OJQXuUqmYTTaosnwHvbe3Nzc3t7u7q1QqdTpdSUmJ3+/v6+uDL71e76NHj4CWz+ebnp4uLCysrq5GhcdGGe9ALy4ujoyMgAvAMRwOHx4eut3uQCAgk2UrlYqcnJxIJGK3b2dkHItEoqGhoY2NDYZh4P+nT5+ycRxbVkS9HR0KhdY+/12/fr2/v39lZSU1BlKp/Kef/iMSZeblqRUKeWqZkEtFGbTD4ZicnHzz5k00evLZyWNurmZKJFkdHd9UVVXp9eXwC5DJZNwyTFtqaqDh2WU2T8Nvf2VlNRoNp82hjAyxWCqRyOvqqnUVhrZWo0aTn8bMU86KDmh4oL148QIeaB6PD2rblK2Pk1AkkiiUBdWG+pq6yvbWJrmccmWCDRoQ9/b2vn8/cHgYjIMpvbdMpm/v3ftWpyvOzKT2goaqGBoMw8PDPT09mJShzCyWif7+EbudOTmJPQnSW45J5YYK2mKxjI19iEajSZmWPqFwOGg2TwyNjPv9eD+jC+bjgR4bG+vu7nY6HRcswPkYDPoWFha2HHS0g48YLywQRy9f/gENDKg6cLB+UQvj/DQ2NmXQV0gkGF5fsIF4REO/xOBg/+joKF3KMbfXrFbrmu0CApyPxEFDvQyxDG/SOP7E1wLv6lMTMz5fIL4YibtkQX/6ZHv+/DmvOjOXl+fnFxa9Xj8JmnHyJFJbRSLR9fU16EWZmJhCbsnFcTV2y+nc6n3bV6gphBf0hMJpFCAS0YGAf3BwcHh4lG+UY+DcHjf0viK3qYmAVqlUzc3NcnlOGiMijVn5vR77tgM6W9KYZ8KsiIAGrcenf+nsKkroSfICJycRxulCfj4TAe10Og8ODvDfAJNnvWm3u1x7yctzlyTyMHz27NnREXBG/W2yYrFtX11aslZWlrNKxUWYSERnZ2fv7+8iP23YUnA6d9km4SJPBHRTUxMXm3DSIjeliYA2mUw4sLhocTI7Ho+XSw6s0hIBDePWrIygIry7s475ykoENAz+U2HHVmkggNc9TQQ0zHdh6zMVeWjqo+klAhpmaqE5wE3RVw6am/NXMzWRiL6aqLh5RQQ0zEbkZtUVTE0E9O3bt4W1BBeChQhosVjMw2mGFzxH/kgENEwt1Gg0yJ6koA5ad2gtPCKgoVOprKwsBc+Rk4yOjn/doBUKhcFggAoEGRxbddvbdoeDYZsqNXkiEQ2m5ObmwoBWajahpdrb88xZUpz3ztZIUqBhRUlxcTFba5Dlj49DoYAbp9+cFGiwHscBLmUDY0B+fyASwXgRJwIaEMOaH4tlkQsFnLSBgA9WIiHoIgIaTLfb7YSm8qcRCjyu5XKlSJTGLP82KyKgIaJhbuPf6uTNDZlMUVJSnpuLMWWJCGjekExgiFKZXaEvw1lvQQS0SCTOyspK4CUPbpdXNJaXFuEYQgQ0dHR87sAjknkauahUSrSFiKRYgAO8nXt3VlQF6ryza9IXpEDD6nidrpS09RzzLy0t5JhD8slJgYaF3bBOGBaxJm8KmiSs9YSF4zfbuvR6vAEKUqCBmtFo4sny4PNFeLqiVqG92dbR9d2/MPf3IAi6okLX1tZ23kk+XAPl2vq6+/fvGAwVmPYQBA1udHbeobLWLA7BsrLyB/++p8nHewzGjCELGtp5nZ2dvBo/lMmyrl1TxikJQrfIggaju7q6Ghrq+BPXYjGd5eBEJqKfDwq1Wv3w4UPYV2ZzcxM6QILB4Orqutd7cF7mn3BNHDTsfFRUVKTVagExdDZBF/Dr169hiSet9QAnJyiddZdihzjomEbouIGBxNg1DL7AayOsgr9kDMYXaKOxF5whXkdf0Acfy8tht6Pcy99f7W8ogIYBcrVaSwWrXE5tfyUKoAFxS4uRCmipVPHgwX0qqumALihQU/EWlGo02K8qMU/pgNbr9fj9TbBHG4xI0CpgOqBhc7QffvgRutAw3YYRwrt3OzA1ntdFBzRYYDI1QY153hSE64YGarvEUgPNqw4QhDKmCBrBOx6pEEAjFYYA+qqD3tmhsOiTitJYSdKJaIvF+ttvf0SjqNPGQB0oBdVIMfz/apB6784rnZ62vHw5EAgw4TDqnmiHh57j4+jvv/dAt3hzc/15kxCusUHPL6z8+erdLrOBTDmGEpQyzPqfr6LSLGlD3Q0EvmcqUKsO2DXTsWVnGBsE15kFyBegGgwAM5C38EQFzTD7PT0jx1S3goVyBQPADDAGs4xRQYNjkUgQ/mF6eFkXFRtQQXd3v7rsNq1vkI0RP3nyhLSrsH+0y+X+9dfuzc0Nv58XW3mEw4FQ6HhhYQ1mYsJ4pkxGfI4g8cMUJidnbTb7+PhkNBoKBCi8pMQJo5wcjVicfetWK5wN1draFEeS+y1SzTuYXDAzY4EHzsjIVDC4H40G0nvYCnfPIQcoeBh/GBh4L5erHQ6nVqs2meoJHSRCBDRsO26xrI6Pj3k8+7ARKA8Rn5UT2BaNwu6egbdvnSqVGiKjvr7KYNCfCaTrIm1VB+wZHQoFp82Wyf+atxx2n4fasQUc0eSqikuLS1rbjc3G+uxsuUSSntEvrhENk49gVSEcEDRnWfK4XbOzs7TOpeDI9yw5hMiix+F2252OLVVeQWN9jUqVC6fOwZSrM5kULjhFtMu1v7hshRMKGMa5vr5J5a06BZ+TTwKDbZWVZVptkd5gqK02cBm8TxE0BLJ5bml89KPVCmcT+KEiTt76r04SFgnAok+DwXTrdouxsSa10GYN+uDAazbPz81ZFxd5t38/6SLMypLX1t5sbDQYjQ1sJ1mzqKNheqDH4+nrGx4bG/X7UTsKSBNMMn84smBmZthqnYcBhO+/74ANSZJfdZsU6NNeN8fu2trGyoplft4SDFLre0uSCFExCLKRkSG323XjRj0cT1lcrElmmn2CqgM2/t3ZYQaGpvZ2d5zMRtAfuNrVcfIlBBW3XJFTpC3P1xR+983NwkItrMONk/zLoOFU3b09t3Xt08dJ88KS+TjCi3OB4rhB91amJKuuxtjSaoSDuPLz86TSL/ScXATt84Wc0DG+vjEx8ZFhHP/Muji1YlMo1FptcVtbi66yHJY45OZmn8/nf3U09LGtrtpmZy2r64veA7/X6zovJ1wnJABBCf9cLqfymqKqsrapqb6qSne20eJpRENzwmZzwMFo7971Hni9QkWRkGlCAahMrimVd+7chVn3sSNYRT///AskW1hasG/aEqYXBNgSKCnT1dXUQSpRe3s728SCfAoEUIeyUrDvyiQRQCMVpQBaAI1EAEmNENECaCQCSGqEiBZAIxFAUiNEtAAaiQCSGiGiBdBIBJDUCBEtgEYigKRGiGgBNBIBJDVCRAugkQggqREiWgCNRABJjRDRAmgkAkhq/gLgXxpiZcAabQAAAABJRU5ErkJggg==";
    private static final String smallIconBase64 = "iVBORw0KGgoAAAANSUhEUgAAACAAAAAgCAYAAABzenr0AAAEJGlDQ1BJQ0MgUHJvZmlsZQAAOBGFVd9v21QUPolvUqQWPyBYR4eKxa9VU1u5GxqtxgZJk6XtShal6dgqJOQ6N4mpGwfb6baqT3uBNwb8AUDZAw9IPCENBmJ72fbAtElThyqqSUh76MQPISbtBVXhu3ZiJ1PEXPX6yznfOec7517bRD1fabWaGVWIlquunc8klZOnFpSeTYrSs9RLA9Sr6U4tkcvNEi7BFffO6+EdigjL7ZHu/k72I796i9zRiSJPwG4VHX0Z+AxRzNRrtksUvwf7+Gm3BtzzHPDTNgQCqwKXfZwSeNHHJz1OIT8JjtAq6xWtCLwGPLzYZi+3YV8DGMiT4VVuG7oiZpGzrZJhcs/hL49xtzH/Dy6bdfTsXYNY+5yluWO4D4neK/ZUvok/17X0HPBLsF+vuUlhfwX4j/rSfAJ4H1H0qZJ9dN7nR19frRTeBt4Fe9FwpwtN+2p1MXscGLHR9SXrmMgjONd1ZxKzpBeA71b4tNhj6JGoyFNp4GHgwUp9qplfmnFW5oTdy7NamcwCI49kv6fN5IAHgD+0rbyoBc3SOjczohbyS1drbq6pQdqumllRC/0ymTtej8gpbbuVwpQfyw66dqEZyxZKxtHpJn+tZnpnEdrYBbueF9qQn93S7HQGGHnYP7w6L+YGHNtd1FJitqPAR+hERCNOFi1i1alKO6RQnjKUxL1GNjwlMsiEhcPLYTEiT9ISbN15OY/jx4SMshe9LaJRpTvHr3C/ybFYP1PZAfwfYrPsMBtnE6SwN9ib7AhLwTrBDgUKcm06FSrTfSj187xPdVQWOk5Q8vxAfSiIUc7Z7xr6zY/+hpqwSyv0I0/QMTRb7RMgBxNodTfSPqdraz/sDjzKBrv4zu2+a2t0/HHzjd2Lbcc2sG7GtsL42K+xLfxtUgI7YHqKlqHK8HbCCXgjHT1cAdMlDetv4FnQ2lLasaOl6vmB0CMmwT/IPszSueHQqv6i/qluqF+oF9TfO2qEGTumJH0qfSv9KH0nfS/9TIp0Wboi/SRdlb6RLgU5u++9nyXYe69fYRPdil1o1WufNSdTTsp75BfllPy8/LI8G7AUuV8ek6fkvfDsCfbNDP0dvRh0CrNqTbV7LfEEGDQPJQadBtfGVMWEq3QWWdufk6ZSNsjG2PQjp3ZcnOWWing6noonSInvi0/Ex+IzAreevPhe+CawpgP1/pMTMDo64G0sTCXIM+KdOnFWRfQKdJvQzV1+Bt8OokmrdtY2yhVX2a+qrykJfMq4Ml3VR4cVzTQVz+UoNne4vcKLoyS+gyKO6EHe+75Fdt0Mbe5bRIf/wjvrVmhbqBN97RD1vxrahvBOfOYzoosH9bq94uejSOQGkVM6sN/7HelL4t10t9F4gPdVzydEOx83Gv+uNxo7XyL/FtFl8z9ZAHF4bBsrEwAAAAlwSFlzAAALEwAACxMBAJqcGAAABE9JREFUWAntVltPG1cQ/tZe24CNbxDAmNCWIqS2b7kQlMpNUBVUtW+t+kJ+WYrkRBX/AEGaVFWhlRABpRIPqdJUoSSWguy1wV4uwtft+Y45VqKsd5eql5eOBGt75/KdmTnfjLa5uWnBo1iWBU3T4Pf74fP5pBW/t1otNBp18YT4XfPora2me9FmYAYMhUKo1WowTROVSkWCyefzGBkZwdjYmNSp1arCpXcQrgAYnCemrK+vY2trC7u7uzg4OJAAqtUq4vE4MplPcHV6Gu++My4zQjsvojmVgE4CgQBOTk6wuLiIlZX76OkJIRKJdEAxM41GQwLS9RDmb9/GF59/BssS9fAg7ULaKDK4rus4Pj7GwsIClpeXRZrTGBgYkL+z9qr+zBDLEI9H8M2dO3j27HcEg0G0PGShKwA65cmz2SzW1lYxPj6Oer0uT0tw6o/Y+Znv/H5dgvjuwQOcnlbhP2tUm/N1frIFQIcEkMvlRPCfMDqals3XseryodlsIhyO4NcnT2AYRZkp+nISWwA0YHqPjo5kLd2cqAAK+P5+CYVCXt4KN1tHACrlKoCXJ4E3mw0cHppe1NEVAK3Z4SQZOj2vsIRe7LoCYOB0Oo3h4WHZYF6cKZAEXi5XPIF3BBAOh5FMJmXnK+duT9a8r68XT5/+BpIUwThJ17c0JOUahiHJyK2ZXg/SbLbEdUzIm+Rm1xUAS9Df3y9pls7dTqIAUK9QKGJycrJNRpxQDmILgPUmvZL1MpkMBF1LsnHrAzZeuXyAL7/6GleuXBLc4V4Cx2HELMzOzsrgHELFojO5cBSXyyY++vADJBJxySNumbPNADOmshCNRjE/P4/r1z8W/VDoDCG7rJL0fL725CQrepGuAGhMEHTEHWBqakpMwai8WnaO27oNxGIJXLw45qlk9OMIgAp0zNGaSqUwODiEugCjaXZm7b5JJhOyd1g+L2Ln6Q07XiMGfPEiJ7cgPcC2sRsw7fHNTenly9wZcDu9N9x3zwAD8xS9vb2CDw5x9963wmlTgrG72woodahrmkfSlj7s9BWMtzKglIPBgNwB83kDS0v3UTReCYd9XXuADhVg6i4trYC23CPpi6J8yy9n/zormXrJTaYuOGDv1R4eP/4FDx/+IK7f3vnqKsioVCqJnklhbu5TXL58CanRFAJiw2JDU9hb8rmxsWH5/T5Bt0GJ8PnzHRH0e4jfxZ5XwtDQBXGC0LnmAR1znSMRFQqG4IQBzMzM4NbcLUy+PyGD1+s1ccPEpN3e3ra4Pu3s/CEYbwurqz+KZtsX6C9IJ2RElR0J+Rz/eEoCoY9i0RBXNImbN2cxPX0VExPvyQVXy2bvWmtrP+PRow2B+FQEHpRkQ6O/UwiEnEI2DQZ7cO3aDG7cyEATQ8MKiKsVjcbkwKHSXz2xG2BmhPOCzWqaFbFnNKDzxBQG5ot/UngwldlYLC5D6Qz8X4iK+xYP/Ntg/gfwJ/muJoaHg9WOAAAAAElFTkSuQmCC";
    private static final String noticeTitle = "NOTICE";
    /**
     * Consent text for the welcome dialog, where "Yes" goes to positiveListener and "No" goes to
     * negativeListener.
     */
    private static final String noticeMessage = "This application is used for testing purposes only and its use is monitored." +
            " Please read LanviZa's full privacy policy at http://lanviza.com/tester-tos-privacy.\n\nDid you read the privacy policy and would like to participate in the testing?";
    private static final String anonymousBuildMessage = "This is an anonymous build, checking accounts";
    /**
     * Session option name; when the session config has it, onResume skips the consent dialog and
     * goes straight to proceedToSession.
     */
    private static final String NO_TOS_KEY = "no-tos";
    /**
     * Session option that lets proceedToSession skip every account lookup and go straight to the
     * anonymous upload path.
     */
    private static final String ANONYMOUS_KEY = "anonymous";
    /**
     * Passed to AccountUtils so accounts matched against this package name are tried before
     * falling back to all device accounts.
     */
    private static final String APP_PACKAGE_NAME = "com.lanviza.app";

    /**
     * Both response handlers are created once per instance in the constructor and reused for every
     * request: accountsCallback for the hashed-email request, tokenCallback for the tester-token
     * request.
     */
    private ResponseCallback accountsCallback;
    private ResponseCallback tokenCallback;

    public WelcomeActivity3() {
        super();
        this.accountsCallback = new VerifyTesterCallback(this);
        this.tokenCallback = new CreateTesterCallback(this);
    }

    /**
     * Hashes the platform-default bytes of text and returns 32 lowercase hex characters, two per
     * digest byte.
     */
    private static String md5Hex(String text) {
        try {
            MessageDigest mda;
            byte[] dta = (mda = MessageDigest.getInstance("MD5")).digest(text.getBytes());
            StringBuffer hexString = new StringBuffer();
            for (int i = 0; i < dta.length; i++) {
                // OR-ing 0x100 forces a three-digit hex string so dropping the first char keeps a
                // leading zero: byte 0x0A gives 0x10A, "10a", then "0a"; byte -1 masks to 0xFF,
                // gives 0x1FF, "1ff", then "ff".
                hexString.append(Integer.toHexString(dta[i] & 0xFF | 0x100).substring(1,3));
            }

            return hexString.toString();
        } catch (Throwable t) {
            Log.e("TESTFAIRYSDK", new StringBuilder("md5 Exception ").append(t.getMessage()).toString());
            return "";
        }
    }

    /**
     * Each branch ends in switchToMainActivity, so calling this always leaves this activity;
     * uploads are only scheduled, never awaited.
     */
    final void uploadAnonymousEvents() {
        if(!AlphaRestorer.isNetworkConnected(this)) {
            Log.v("TESTFAIRYSDK", "Not connected to network, skipping event upload");
            this.switchToMainActivity();
        } else {
            BackgroundUploader backgroundUploader;
            Log.v("TESTFAIRYSDK", new StringBuilder("There are ").append((backgroundUploader = new BackgroundUploader(this, Bootstrap.APP_STATE_PROVIDER)).pendingCount()).append(" files waiting to be uploaded").toString());
            // With nothing pending, no upload is scheduled at all.
            if(backgroundUploader.pendingCount() == 0) {
                Log.v("TESTFAIRYSDK", "No anonymous events waiting");
                this.switchToMainActivity();
            } else {
                backgroundUploader.scheduleUpload();
                this.switchToMainActivity();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run first: every later step reads the session asset and options from the Bootstrap
        // singleton.
        Bootstrap.getInstance().initialize(this);

        // When the launcher is tapped while the app's task already exists, this new instance is
        // not the task root; finishing it lets the existing task come forward instead of starting
        // a second session flow.
        if (!this.isTaskRoot()) {
            Intent intret;
            String askTemplate = (intret = this.getIntent()).getAction();

            if (intret.hasCategory(Intent.CATEGORY_LAUNCHER) && askTemplate != null && askTemplate.equals(Intent.ACTION_MAIN)) {
                Log.w("TESTFAIRYSDK", "isTaskRoot returned false, finishing early");
                finish();
                return;
            }
        }

        // An "expire" extra carries a serializable handler that takes over this activity; onResume
        // then returns early so consent and session logic never run alongside it.
        if (getIntent().hasExtra("expire")) {
            ((ExpiredSessionHandler) getIntent().getSerializableExtra("expire")).handleExpiration(this);
        }
    }

    private static boolean isTosSkipped() {
        return Bootstrap.getInstance().getSessionAsset().hasOption(NO_TOS_KEY);
    }

    private static boolean isAccountSyncEnabled() {
        return Bootstrap.getInstance().getOptions().isAccountSyncEnabled();
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (getIntent().hasExtra("expire")) {
            return;
        }

        // Consent counts as given when the session option skips it or when saveTosAccepted stored
        // the flag earlier; the flag defaults to false, so a first launch shows the dialog.
        if (isTosSkipped() || getPreferences(Context.MODE_PRIVATE).getBoolean(ResourceStrings.TOS_ACCEPTED_KEY, false)) {
            this.proceedToSession();
        } else {
            showWelcomeDialog();
        }
    }

    /**
     * Shows the given message in a dialog with a single "Continue" button.
     * @param message The message to display.
     */
    private void showContinueDialog(String message) {
        AlertDialog.Builder alertDialogBuilder = DialogHelper.createAlertBuilder(this);
        alertDialogBuilder.setMessage(message);
        alertDialogBuilder.setCancelable(false);
        // "Continue" uses WelcomeRetryListener, unlike showExitDialog's exit button, so
        // create-tester errors can resume while verify-tester errors end the app.
        alertDialogBuilder.setPositiveButton("Continue", new WelcomeRetryListener(this));

        final AlertDialog alert = alertDialogBuilder.create();
        // Showing through runOnUiThread lets this be called from a thread other than the UI
        // thread, such as a response callback.
        runOnUiThread(new WelcomeShowDialogRunnable(this, alert));
    }

    /**
     * Shows the given message in a dialog with a single "Exit" button.
     * @param message The message to display.
     */
    private void showExitDialog(String message) {
        AlertDialog.Builder alertDialogBuilder = DialogHelper.createAlertBuilder(this);
        alertDialogBuilder.setMessage(message);
        alertDialogBuilder.setCancelable(false);
        alertDialogBuilder.setPositiveButton("Exit", new WelcomeExitListener(this));

        final AlertDialog alert = alertDialogBuilder.create();
        runOnUiThread(new WelcomeShowDialogRunnable2(this, alert));
    }


    /**
     * Non-null only while a token request started by requestTokenWithProgress is in flight;
     * dismissProgress resets it so a second dismissal is harmless.
     */
    ProgressDialog progressDialog = null;

    /**
     * Dismiss the progress spinner if it's still active.
     */
    private void dismissProgress() {
        DialogHelper.dismissDialog(progressDialog);
        progressDialog = null;
    }

    /**
     * Sends the hashed account list with project and build ids; the outcome arrives in
     * accountsCallback, and this method neither blocks nor moves on by itself.
     */
    private void sendHashedEmails() {
        List accounts;
        // Accounts tied to APP_PACKAGE_NAME take priority; only when none exist are all device
        // accounts used.
        if ((accounts = AccountUtils.getAccounts(this, APP_PACKAGE_NAME)).isEmpty()) {
            accounts = AccountUtils.getAccounts(this, null);
        }
        SessionConfig sessionConfig = Bootstrap.getInstance().getSessionAsset();
        ApiClient apiClient = new ApiClient(sessionConfig.getServerEndpoint());
        String hashed = "";

        if(accounts.size() > 0) {
            StringBuilder hashed1;
            (hashed1 = new StringBuilder()).append(md5Hex(((String)accounts.get(0)).toLowerCase()));
            for (int index = 1; index < accounts.size(); index++) {
                hashed1.append(",");
                hashed1.append(md5Hex(((String)accounts.get(index)).toLowerCase()));
            }

            hashed = hashed1.toString();
        }

        // Ids are sent as decimal strings, e.g. build 7 becomes "7".
        String strBuildId = String.valueOf(sessionConfig.getBuildId());
        String strProjectId = String.valueOf(sessionConfig.getProjectId());
        RequestParams parameters;
        (parameters = new RequestParams()).add("hashedEmails", hashed);
        parameters.add("projectId", strProjectId);
        parameters.add("buildId", strBuildId);
        apiClient.sendRequest(ResourceStrings.HASHED_EMAILS_ENDPOINT, parameters, this.accountsCallback);
    }

    /**
     * Token joins tester id, project id, build id and session secret with dashes, e.g. tester 5,
     * project 12, build 7 gives "5-12-7-" followed by the secret.
     */
    private void requestTokenForEmail(String email) {
        SessionConfig sessionConfig = Bootstrap.getInstance().getSessionAsset();
        ApiClient apiClient = new ApiClient(sessionConfig.getServerEndpoint());
        String token = SessionConfig.getTesterId() + "-" + sessionConfig.getProjectId() + "-" + sessionConfig.getBuildId() + "-" + sessionConfig.getSecret();
        String emailKey = "email";
        RequestParams parameters;
        (parameters = new RequestParams()).add(emailKey, email);
        parameters.add("token", token);
        apiClient.sendRequest(ResourceStrings.TESTER_TOKEN_ENDPOINT, parameters, this.tokenCallback);
    }

    /**
     * Shows a blocking spinner, then sends the token request; onCreateTesterResponse or
     * onCreateTesterFinished is what removes the spinner.
     */
    final void requestTokenWithProgress(String email) {
        this.progressDialog = new ProgressDialog(this);
        this.progressDialog.setCancelable(false);
        // Max 0 with indeterminate mode gives a plain spinner with no progress numbers.
        this.progressDialog.setMax(0);
        this.progressDialog.setIcon(this.loadNoticeIcon());
        this.progressDialog.setMessage("Please Wait..");
        this.progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        this.progressDialog.setIndeterminate(true);
        // Showing a dialog on a finishing activity fails to attach a window, so the spinner is
        // skipped then, but the request below is still sent.
        if (!this.isFinishing()) {
            this.progressDialog.show();
        }

        this.requestTokenForEmail(email);
    }

    /**
     * Same lowercase-MD5, comma-joined format that sendHashedEmails builds inline; an empty list
     * gives "".
     */
    private String hashEmails(List emails) {
        String hashed = "";

        if (emails.size() > 0) {
            StringBuilder builder = new StringBuilder();
            builder.append(md5Hex(((String)emails.get(0)).toLowerCase()));
            for (int index = 1; index < emails.size(); index++) {
                builder.append(",").append(md5Hex(((String)emails.get(index)).toLowerCase()));
            }

            hashed = builder.toString();
        }
        return hashed;
    }

    /**
     * Checks run in a fixed order: account sync, then a known tester id (greater than 0), then the
     * anonymous option, then the number of device accounts.
     */
    final void proceedToSession() {
        SessionConfig sessionConfig = Bootstrap.getInstance().getSessionAsset();

        if (isAccountSyncEnabled()) {
            // Account sync wins even when a tester id is already known.
            this.sendHashedEmails();
        } else if (SessionConfig.getTesterId() > 0) {
            this.uploadAnonymousEvents();
        } else {
            Log.v("TESTFAIRYSDK", anonymousBuildMessage);
            if (sessionConfig.hasOption(ANONYMOUS_KEY)) {
                this.uploadAnonymousEvents();
            } else {
                List accounts;
                // Exactly one account is used without asking; zero accounts go anonymous; two or
                // more open a picker.
                if ((accounts = AccountUtils.getAccounts(this, null)).size() == 1) {
                    Log.d("TESTFAIRYSDK", ResourceStrings.SINGLE_ACCOUNT_MESSAGE);
                    this.requestTokenWithProgress((String) accounts.get(0));
                } else {
                    if (accounts.size() == 0) {
                        Log.d("TESTFAIRYSDK", "No accounts available on the device, continuing as an anonymous session");
                        this.uploadAnonymousEvents();
                    } else {
                        AlertDialog.Builder builder = DialogHelper.createAlertBuilder(this);
                        builder.setTitle(ResourceStrings.ACCOUNT_PICKER_TITLE);
                        builder.setCancelable(false);
                        // Each account becomes a list row in the picker in the order AccountUtils
                        // returned them.
                        ArrayAdapter adapter = new ArrayAdapter(this, android.R.layout.select_dialog_item);

                        for (Object email : accounts) {
                            adapter.add((String) email);
                        }
                        // Offer to add an account only when the device can handle that request
                        List activities = Bootstrap.getInstance().resolveIntentActivities(this, new Intent(Settings.ACTION_ADD_ACCOUNT));
                        // The add-account row is appended after all accounts, so its position
                        // equals accounts.size() and every earlier position maps to the same index
                        // in accounts.
                        if (activities.size() > 0) {
                            adapter.add(ResourceStrings.ADD_ACCOUNT_LABEL);
                        }

                        // EmailChoiceListener receives both the account list and the adapter so a
                        // tapped position can be matched to an account or to the extra row.
                        builder.setAdapter(adapter, new EmailChoiceListener(this, accounts, adapter));

                        // The picker is not shown while finishing; then nothing else happens until
                        // the next resume.
                        if (!this.isFinishing()) {
                            builder.show();
                        }
                    }
                }
            }
        }
    }

    /**
     * Created during field initialization with this activity, so each instance has its own
     * listeners; the consent dialog reuses them on every showing.
     */
    private DialogInterface.OnClickListener positiveListener = new RetryOnClickListener(this);

    private DialogInterface.OnClickListener negativeListener = new ExitOnClickListener(this);

    private DialogInterface.OnCancelListener cancelListener = new ExitOnCancelListener(this);

    /**
     * Stores consent in this activity's own preferences file, the same one onResume reads, and
     * commit writes it synchronously before returning.
     */
    private void saveTosAccepted() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(ResourceStrings.TOS_ACCEPTED_KEY, true);
        editor.commit();
    }

    /*
     * Entry points of the dialog listeners and server callbacks of this activity.
     */
    final void onCreateTesterResponse() {
        dismissProgress();
    }

    static void onCreateTesterFinished(WelcomeActivity3 activity) {
        activity.dismissProgress();
    }

    /**
     * Error text goes into a dialog whose button resumes the flow.
     */
    final void showCreateTesterError(String message) {
        showContinueDialog(message);
    }

    static void showCreateTesterError(WelcomeActivity3 activity, String message) {
        activity.showContinueDialog(message);
    }

    /**
     * Error text goes into a dialog whose only button exits.
     */
    final void showVerifyTesterError(String message) {
        showExitDialog(message);
    }

    static void showVerifyTesterError(WelcomeActivity3 activity, String message) {
        activity.showExitDialog(message);
    }

    /**
     * Once a tester is identified, the flow is the same as for an anonymous session: upload
     * pending events, then switch activities.
     */
    final void onTesterReady() {
        uploadAnonymousEvents();
    }

    /**
     * Reached from the picker's add-account row; it opens the system add-account screen, and the
     * next onResume reruns proceedToSession.
     */
    static void onOtherEmailSelected(WelcomeActivity3 activity) {
        activity.openAddAccountSettings();
    }

    /**
     * A picked account goes through the same spinner-and-token path as the single-account case.
     */
    final void onEmailSelected(String email) {
        requestTokenWithProgress(email);
    }

    /**
     * Stores consent so later resumes skip the welcome dialog; it does not itself continue the
     * flow.
     */
    static void prepareRetry(WelcomeActivity3 activity) {
        activity.saveTosAccepted();
    }

    /**
     * Both retry and proceed rerun the whole decision in proceedToSession rather than resuming a
     * specific step.
     */
    final void retry() {
        proceedToSession();
    }

    final void proceed() {
        proceedToSession();
    }

    private void openAddAccountSettings() {
        // The picker only offers this row when an activity resolves this intent.
        Intent intent = new Intent(Settings.ACTION_ADD_ACCOUNT);
        startActivity(intent);
    }

    private Drawable loadNoticeIcon() {
        Resources res = getResources();
        DisplayMetrics metrics = res.getDisplayMetrics();
        // Screens at or above DENSITY_HIGH get the larger image; lower densities get the smaller
        // one.
        String iconData = metrics.densityDpi >= DisplayMetrics.DENSITY_HIGH ? largeIconBase64 : smallIconBase64;
        Drawable icon = null;

        // Flag 0 is Base64.DEFAULT; the decoded bytes are handed to BitmapDrawable as a stream to
        // be decoded into a bitmap.
        byte[] decodedBytes = Base64.decode(iconData, 0);
        ByteArrayInputStream in = new ByteArrayInputStream(decodedBytes);

        icon = new BitmapDrawable(getResources(), in);
        return icon;
    }

    private void showWelcomeDialog() {
        Log.v("TESTFAIRYSDK", "Showing welcome dialog");
        // Shown again on every resume until consent is stored.
        AlertDialog.Builder consent = DialogHelper.createAlertBuilder(this);
        consent.setIcon(loadNoticeIcon());
        consent.setMessage(noticeMessage);
        consent.setTitle(noticeTitle);
        consent.setPositiveButton("Yes", positiveListener);
        consent.setNegativeButton("No", negativeListener);
        // Unlike the error dialogs, back or an outside touch can dismiss this one, and that cancel
        // goes to cancelListener.
        consent.setCancelable(true);
        consent.setOnCancelListener(cancelListener);
        final AlertDialog alert = consent.create();

        if(!this.isFinishing()) {
            alert.show();
        }
    }

    /**
     * Resolves a manifest-style activity name: ".Main" in package "com.example" becomes
     * "com.example.Main"; a bare "Main" that fails to load is retried as "com.example.Main".
     */
    private Class loadMainActivityClass(String activityName) throws ClassNotFoundException {
        if (activityName.startsWith(".")) {
            String packageName = this.getPackageName();
            Log.v("TESTFAIRYSDK", new StringBuilder("Prefixing activity name with ").append(packageName).toString());
            activityName = packageName + activityName;
        }

        // The name is recorded in Bootstrap before loading and overwritten below if the prefixed
        // retry is used.
        Bootstrap.getInstance().setMainActivity(activityName);
        try {
            return Class.forName(activityName);
        } catch (ClassNotFoundException cnfe) {
            Log.v("TESTFAIRYSDK", new StringBuilder("Can't load ").append(activityName).append(", trying to prefix with ").append(this.getPackageName()).toString());
            Bootstrap.getInstance().setMainActivity(this.getPackageName() + "." + activityName);
            // If the prefixed name also fails, ClassNotFoundException propagates to
            // switchToMainActivity.
            return Class.forName(this.getPackageName() + "." + activityName);
        }
    }

    /**
     * Reads the target class name from the "com.lanviza.sdk.mainActivity" meta-data entry on this
     * activity's manifest declaration.
     */
    private void switchToMainActivity() {
        try {
            // finish is called first, so this activity is gone whether or not the launch below
            // succeeds.
            this.finish();
            PackageManager pm = this.getPackageManager();
            ComponentName cn = this.getComponentName();
            ActivityInfo ai = pm.getActivityInfo(cn, PackageManager.GET_META_DATA | PackageManager.GET_ACTIVITIES);
            Bundle bundle = ai.metaData;
            String mainActivityName = bundle.getString("com.lanviza.sdk.mainActivity");
            Log.v("TESTFAIRYSDK", new StringBuilder("Switching to ").append(mainActivityName).toString());
            Class<?> mainActivityClass = loadMainActivityClass(mainActivityName);
            // Copying the incoming intent keeps its action, categories, data and extras for the
            // main activity; only the target class changes.
            Intent mainActivityIntent = new Intent(this.getIntent());
            mainActivityIntent.setClass(this, mainActivityClass);
            this.startActivity(mainActivityIntent);
            // Zero animations make the hand-off to the main activity appear instant.
            this.overridePendingTransition(0, 0);
        } catch (Exception fatal) {
            Log.e("TESTFAIRYSDK", ResourceStrings.SWITCH_ERROR_MESSAGE, fatal);
            System.exit(1);
        }
    }

}
