/*
 * Holds app launch behind a testing notice and tester identification, then hands off to the real
 * main activity. onResume either shows the notice or goes straight to checkAccountsAndProceed.
 * That method, depending on session options and flags, verifies hashed device emails with the
 * server, registers a tester by email, or continues anonymously. The network callbacks store the
 * returned tester id and secret in the shared Bootstrap session asset. Each successful or
 * continued path ends in uploadPendingEvents, which may schedule queued uploads and then calls
 * switchToMainActivity. That call finishes this activity and starts the class named in its
 * manifest meta-data, using a copy of the launch intent.
 */
package com.lanviza.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.ArrayAdapter;

import com.lanviza.Messages;
import com.lanviza.SessionConfig;
import com.lanviza.util.AccountUtils;
import com.lanviza.api.ApiClient;
import com.lanviza.DialogHelper;
import com.lanviza.network.NetworkUtils;
import com.lanviza.upload.BackgroundUploader;
import com.lanviza.expiration.ExpiredSessionHandler;
import com.lanviza.http.RequestParams;
import com.lanviza.http.ResponseCallback;
import com.lanviza.internal.Bootstrap;

import java.io.ByteArrayInputStream;
import java.net.ConnectException;
import java.security.MessageDigest;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

/**
 * Launcher activity that runs before the application's own main activity: it shows the
 * testing notice, identifies the tester and then switches to the main activity named in
 * the manifest meta-data.
 */
public class WelcomeActivity2 extends Activity {

    /**
     * Only logged, when a build with no tester id goes through the anonymous check in
     * checkAccountsAndProceed.
     */
    private static final String ANONYMOUS_BUILD_MESSAGE = "This is an anonymous build, checking accounts";
    /**
     * Body of the welcome dialog; its closing question is answered by the Yes and No buttons wired
     * in showWelcomeDialog.
     */
    private static final String privacyNoticeText =
            "This application is used for testing purposes only and its use is monitored. "
                    + "Please read LanviZa's full privacy policy at http://lanviza.com/tester-tos-privacy." + "\n\n"
                    + "Did you read the privacy policy and would like to participate in the testing?";

    /**
     * Title of the welcome dialog built in showWelcomeDialog.
     */
    private static final String noticeTitle = "NOTICE";

    /* base64 png images */
    private static final String highDensityIconData = "iVBORw0KGgoAAAANSUhEUgAAAHgAAAB4CAIAAAC2BqGFAAAACXBIWXMAAAAAAAAAAAHqZRakAAAEJGlDQ1BJQ0MgUHJvZmlsZQAAOBGFVd9v21QUPolvUqQWPyBYR4eKxa9VU1u5GxqtxgZJk6XtShal6dgqJOQ6N4mpGwfb6baqT3uBNwb8AUDZAw9IPCENBmJ72fbAtElThyqqSUh76MQPISbtBVXhu3ZiJ1PEXPX6yznfOec7517bRD1fabWaGVWIlquunc8klZOnFpSeTYrSs9RLA9Sr6U4tkcvNEi7BFffO6+EdigjL7ZHu/k72I796i9zRiSJPwG4VHX0Z+AxRzNRrtksUvwf7+Gm3BtzzHPDTNgQCqwKXfZwSeNHHJz1OIT8JjtAq6xWtCLwGPLzYZi+3YV8DGMiT4VVuG7oiZpGzrZJhcs/hL49xtzH/Dy6bdfTsXYNY+5yluWO4D4neK/ZUvok/17X0HPBLsF+vuUlhfwX4j/rSfAJ4H1H0qZJ9dN7nR19frRTeBt4Fe9FwpwtN+2p1MXscGLHR9SXrmMgjONd1ZxKzpBeA71b4tNhj6JGoyFNp4GHgwUp9qplfmnFW5oTdy7NamcwCI49kv6fN5IAHgD+0rbyoBc3SOjczohbyS1drbq6pQdqumllRC/0ymTtej8gpbbuVwpQfyw66dqEZyxZKxtHpJn+tZnpnEdrYBbueF9qQn93S7HQGGHnYP7w6L+YGHNtd1FJitqPAR+hERCNOFi1i1alKO6RQnjKUxL1GNjwlMsiEhcPLYTEiT9ISbN15OY/jx4SMshe9LaJRpTvHr3C/ybFYP1PZAfwfYrPsMBtnE6SwN9ib7AhLwTrBDgUKcm06FSrTfSj187xPdVQWOk5Q8vxAfSiIUc7Z7xr6zY/+hpqwSyv0I0/QMTRb7RMgBxNodTfSPqdraz/sDjzKBrv4zu2+a2t0/HHzjd2Lbcc2sG7GtsL42K+xLfxtUgI7YHqKlqHK8HbCCXgjHT1cAdMlDetv4FnQ2lLasaOl6vmB0CMmwT/IPszSueHQqv6i/qluqF+oF9TfO2qEGTumJH0qfSv9KH0nfS/9TIp0Wboi/SRdlb6RLgU5u++9nyXYe69fYRPdil1o1WufNSdTTsp75BfllPy8/LI8G7AUuV8ek6fkvfDsCfbNDP0dvRh0CrNqTbV7LfEEGDQPJQadBtfGVMWEq3QWWdufk6ZSNsjG2PQjp3ZcnOWWing6noonSInvi0/Ex+IzAreevPhe+CawpgP1/pMTMDo64G0sTCXIM+KdOnFWRfQKdJvQzV1+Bt8OokmrdtY2yhVX2a+qrykJfMq4Ml3VR4cVzTQVz+UoNne4vcKLoyS+gyKO6EHe+75Fdt0Mbe5bRIf/wjvrVmhbqBN97RD1vxrahvBOfOYzoosH9bq94uejSOQGkVM6sN/7HelL4t10t9F4gPdVzydEOx83Gv+uNxo7XyL/FtFl8z9ZAHF4bBsrEwAACoNJREFUeAHtnctPG1cXwDF+gDF2MNgQXgbj8MZGBPiiiLaQZhEpVRefEinLrLLI7ltU6qJ/SXbdVkJJF22iJEDCG/IBERgwLwMxYGMGg/EbbEMPscTHB6nt8fieO6GDomjsOfeec373+M6d+xR9+PAhQ/gjTyCTvApBwykBATRSHAigBdCJCITD0f39/URSfLkv4YshbOw4OjpaXl622Ww7OzuPHz+OJQXuUqmYTTaosnwHvbe3Nzc3t7u7q1QqdTpdSUmJ3+/v6+uDL71e76NHj4CWz+ebnp4uLCysrq5GhcdGGe9ALy4ujoyMgAvAMRwOHx4eut3uQCAgk2UrlYqcnJxIJGK3b2dkHItEoqGhoY2NDYZh4P+nT5+ycRxbVkS9HR0KhdY+/12/fr2/v39lZSU1BlKp/Kef/iMSZeblqRUKeWqZkEtFGbTD4ZicnHzz5k00evLZyWNurmZKJFkdHd9UVVXp9eXwC5DJZNwyTFtqaqDh2WU2T8Nvf2VlNRoNp82hjAyxWCqRyOvqqnUVhrZWo0aTn8bMU86KDmh4oL148QIeaB6PD2rblK2Pk1AkkiiUBdWG+pq6yvbWJrmccmWCDRoQ9/b2vn8/cHgYjIMpvbdMpm/v3ftWpyvOzKT2goaqGBoMw8PDPT09mJShzCyWif7+EbudOTmJPQnSW45J5YYK2mKxjI19iEajSZmWPqFwOGg2TwyNjPv9eD+jC+bjgR4bG+vu7nY6HRcswPkYDPoWFha2HHS0g48YLywQRy9f/gENDKg6cLB+UQvj/DQ2NmXQV0gkGF5fsIF4REO/xOBg/+joKF3KMbfXrFbrmu0CApyPxEFDvQyxDG/SOP7E1wLv6lMTMz5fIL4YibtkQX/6ZHv+/DmvOjOXl+fnFxa9Xj8JmnHyJFJbRSLR9fU16EWZmJhCbsnFcTV2y+nc6n3bV6gphBf0hMJpFCAS0YGAf3BwcHh4lG+UY+DcHjf0viK3qYmAVqlUzc3NcnlOGiMijVn5vR77tgM6W9KYZ8KsiIAGrcenf+nsKkroSfICJycRxulCfj4TAe10Og8ODvDfAJNnvWm3u1x7yctzlyTyMHz27NnREXBG/W2yYrFtX11aslZWlrNKxUWYSERnZ2fv7+8iP23YUnA6d9km4SJPBHRTUxMXm3DSIjeliYA2mUw4sLhocTI7Ho+XSw6s0hIBDePWrIygIry7s475ykoENAz+U2HHVmkggNc9TQQ0zHdh6zMVeWjqo+klAhpmaqE5wE3RVw6am/NXMzWRiL6aqLh5RQQ0zEbkZtUVTE0E9O3bt4W1BBeChQhosVjMw2mGFzxH/kgENEwt1Gg0yJ6koA5ad2gtPCKgoVOprKwsBc+Rk4yOjn/doBUKhcFggAoEGRxbddvbdoeDYZsqNXkiEQ2m5ObmwoBWajahpdrb88xZUpz3ztZIUqBhRUlxcTFba5Dlj49DoYAbp9+cFGiwHscBLmUDY0B+fyASwXgRJwIaEMOaH4tlkQsFnLSBgA9WIiHoIgIaTLfb7YSm8qcRCjyu5XKlSJTGLP82KyKgIaJhbuPf6uTNDZlMUVJSnpuLMWWJCGjekExgiFKZXaEvw1lvQQS0SCTOyspK4CUPbpdXNJaXFuEYQgQ0dHR87sAjknkauahUSrSFiKRYgAO8nXt3VlQF6ryza9IXpEDD6nidrpS09RzzLy0t5JhD8slJgYaF3bBOGBaxJm8KmiSs9YSF4zfbuvR6vAEKUqCBmtFo4sny4PNFeLqiVqG92dbR9d2/MPf3IAi6okLX1tZ23kk+XAPl2vq6+/fvGAwVmPYQBA1udHbeobLWLA7BsrLyB/++p8nHewzGjCELGtp5nZ2dvBo/lMmyrl1TxikJQrfIggaju7q6Ghrq+BPXYjGd5eBEJqKfDwq1Wv3w4UPYV2ZzcxM6QILB4Orqutd7cF7mn3BNHDTsfFRUVKTVagExdDZBF/Dr169hiSet9QAnJyiddZdihzjomEbouIGBxNg1DL7AayOsgr9kDMYXaKOxF5whXkdf0Acfy8tht6Pcy99f7W8ogIYBcrVaSwWrXE5tfyUKoAFxS4uRCmipVPHgwX0qqumALihQU/EWlGo02K8qMU/pgNbr9fj9TbBHG4xI0CpgOqBhc7QffvgRutAw3YYRwrt3OzA1ntdFBzRYYDI1QY153hSE64YGarvEUgPNqw4QhDKmCBrBOx6pEEAjFYYA+qqD3tmhsOiTitJYSdKJaIvF+ttvf0SjqNPGQB0oBdVIMfz/apB6784rnZ62vHw5EAgw4TDqnmiHh57j4+jvv/dAt3hzc/15kxCusUHPL6z8+erdLrOBTDmGEpQyzPqfr6LSLGlD3Q0EvmcqUKsO2DXTsWVnGBsE15kFyBegGgwAM5C38EQFzTD7PT0jx1S3goVyBQPADDAGs4xRQYNjkUgQ/mF6eFkXFRtQQXd3v7rsNq1vkI0RP3nyhLSrsH+0y+X+9dfuzc0Nv58XW3mEw4FQ6HhhYQ1mYsJ4pkxGfI4g8cMUJidnbTb7+PhkNBoKBCi8pMQJo5wcjVicfetWK5wN1draFEeS+y1SzTuYXDAzY4EHzsjIVDC4H40G0nvYCnfPIQcoeBh/GBh4L5erHQ6nVqs2meoJHSRCBDRsO26xrI6Pj3k8+7ARKA8Rn5UT2BaNwu6egbdvnSqVGiKjvr7KYNCfCaTrIm1VB+wZHQoFp82Wyf+atxx2n4fasQUc0eSqikuLS1rbjc3G+uxsuUSSntEvrhENk49gVSEcEDRnWfK4XbOzs7TOpeDI9yw5hMiix+F2252OLVVeQWN9jUqVC6fOwZSrM5kULjhFtMu1v7hshRMKGMa5vr5J5a06BZ+TTwKDbZWVZVptkd5gqK02cBm8TxE0BLJ5bml89KPVCmcT+KEiTt76r04SFgnAok+DwXTrdouxsSa10GYN+uDAazbPz81ZFxd5t38/6SLMypLX1t5sbDQYjQ1sJ1mzqKNheqDH4+nrGx4bG/X7UTsKSBNMMn84smBmZthqnYcBhO+/74ANSZJfdZsU6NNeN8fu2trGyoplft4SDFLre0uSCFExCLKRkSG323XjRj0cT1lcrElmmn2CqgM2/t3ZYQaGpvZ2d5zMRtAfuNrVcfIlBBW3XJFTpC3P1xR+983NwkItrMONk/zLoOFU3b09t3Xt08dJ88KS+TjCi3OB4rhB91amJKuuxtjSaoSDuPLz86TSL/ScXATt84Wc0DG+vjEx8ZFhHP/Muji1YlMo1FptcVtbi66yHJY45OZmn8/nf3U09LGtrtpmZy2r64veA7/X6zovJ1wnJABBCf9cLqfymqKqsrapqb6qSne20eJpRENzwmZzwMFo7971Hni9QkWRkGlCAahMrimVd+7chVn3sSNYRT///AskW1hasG/aEqYXBNgSKCnT1dXUQSpRe3s728SCfAoEUIeyUrDvyiQRQCMVpQBaAI1EAEmNENECaCQCSGqEiBZAIxFAUiNEtAAaiQCSGiGiBdBIBJDUCBEtgEYigKRGiGgBNBIBJDVCRAugkQggqREiWgCNRABJjRDRAmgkAkhq/gLgXxpiZcAabQAAAABJRU5ErkJggg==";

    /**
     * loadIconDrawable picks this image or the one above by screen density, so both must stay
     * valid image data that BitmapDrawable can decode.
     */
    private static final String lowDensityIconData = "iVBORw0KGgoAAAANSUhEUgAAACAAAAAgCAYAAABzenr0AAAEJGlDQ1BJQ0MgUHJvZmlsZQAAOBGFVd9v21QUPolvUqQWPyBYR4eKxa9VU1u5GxqtxgZJk6XtShal6dgqJOQ6N4mpGwfb6baqT3uBNwb8AUDZAw9IPCENBmJ72fbAtElThyqqSUh76MQPISbtBVXhu3ZiJ1PEXPX6yznfOec7517bRD1fabWaGVWIlquunc8klZOnFpSeTYrSs9RLA9Sr6U4tkcvNEi7BFffO6+EdigjL7ZHu/k72I796i9zRiSJPwG4VHX0Z+AxRzNRrtksUvwf7+Gm3BtzzHPDTNgQCqwKXfZwSeNHHJz1OIT8JjtAq6xWtCLwGPLzYZi+3YV8DGMiT4VVuG7oiZpGzrZJhcs/hL49xtzH/Dy6bdfTsXYNY+5yluWO4D4neK/ZUvok/17X0HPBLsF+vuUlhfwX4j/rSfAJ4H1H0qZJ9dN7nR19frRTeBt4Fe9FwpwtN+2p1MXscGLHR9SXrmMgjONd1ZxKzpBeA71b4tNhj6JGoyFNp4GHgwUp9qplfmnFW5oTdy7NamcwCI49kv6fN5IAHgD+0rbyoBc3SOjczohbyS1drbq6pQdqumllRC/0ymTtej8gpbbuVwpQfyw66dqEZyxZKxtHpJn+tZnpnEdrYBbueF9qQn93S7HQGGHnYP7w6L+YGHNtd1FJitqPAR+hERCNOFi1i1alKO6RQnjKUxL1GNjwlMsiEhcPLYTEiT9ISbN15OY/jx4SMshe9LaJRpTvHr3C/ybFYP1PZAfwfYrPsMBtnE6SwN9ib7AhLwTrBDgUKcm06FSrTfSj187xPdVQWOk5Q8vxAfSiIUc7Z7xr6zY/+hpqwSyv0I0/QMTRb7RMgBxNodTfSPqdraz/sDjzKBrv4zu2+a2t0/HHzjd2Lbcc2sG7GtsL42K+xLfxtUgI7YHqKlqHK8HbCCXgjHT1cAdMlDetv4FnQ2lLasaOl6vmB0CMmwT/IPszSueHQqv6i/qluqF+oF9TfO2qEGTumJH0qfSv9KH0nfS/9TIp0Wboi/SRdlb6RLgU5u++9nyXYe69fYRPdil1o1WufNSdTTsp75BfllPy8/LI8G7AUuV8ek6fkvfDsCfbNDP0dvRh0CrNqTbV7LfEEGDQPJQadBtfGVMWEq3QWWdufk6ZSNsjG2PQjp3ZcnOWWing6noonSInvi0/Ex+IzAreevPhe+CawpgP1/pMTMDo64G0sTCXIM+KdOnFWRfQKdJvQzV1+Bt8OokmrdtY2yhVX2a+qrykJfMq4Ml3VR4cVzTQVz+UoNne4vcKLoyS+gyKO6EHe+75Fdt0Mbe5bRIf/wjvrVmhbqBN97RD1vxrahvBOfOYzoosH9bq94uejSOQGkVM6sN/7HelL4t10t9F4gPdVzydEOx83Gv+uNxo7XyL/FtFl8z9ZAHF4bBsrEwAAAAlwSFlzAAALEwAACxMBAJqcGAAABE9JREFUWAntVltPG1cQ/tZe24CNbxDAmNCWIqS2b7kQlMpNUBVUtW+t+kJ+WYrkRBX/AEGaVFWhlRABpRIPqdJUoSSWguy1wV4uwtft+Y45VqKsd5eql5eOBGt75/KdmTnfjLa5uWnBo1iWBU3T4Pf74fP5pBW/t1otNBp18YT4XfPora2me9FmYAYMhUKo1WowTROVSkWCyefzGBkZwdjYmNSp1arCpXcQrgAYnCemrK+vY2trC7u7uzg4OJAAqtUq4vE4MplPcHV6Gu++My4zQjsvojmVgE4CgQBOTk6wuLiIlZX76OkJIRKJdEAxM41GQwLS9RDmb9/GF59/BssS9fAg7ULaKDK4rus4Pj7GwsIClpeXRZrTGBgYkL+z9qr+zBDLEI9H8M2dO3j27HcEg0G0PGShKwA65cmz2SzW1lYxPj6Oer0uT0tw6o/Y+Znv/H5dgvjuwQOcnlbhP2tUm/N1frIFQIcEkMvlRPCfMDqals3XseryodlsIhyO4NcnT2AYRZkp+nISWwA0YHqPjo5kLd2cqAAK+P5+CYVCXt4KN1tHACrlKoCXJ4E3mw0cHppe1NEVAK3Z4SQZOj2vsIRe7LoCYOB0Oo3h4WHZYF6cKZAEXi5XPIF3BBAOh5FMJmXnK+duT9a8r68XT5/+BpIUwThJ17c0JOUahiHJyK2ZXg/SbLbEdUzIm+Rm1xUAS9Df3y9pls7dTqIAUK9QKGJycrJNRpxQDmILgPUmvZL1MpkMBF1LsnHrAzZeuXyAL7/6GleuXBLc4V4Cx2HELMzOzsrgHELFojO5cBSXyyY++vADJBJxySNumbPNADOmshCNRjE/P4/r1z8W/VDoDCG7rJL0fL725CQrepGuAGhMEHTEHWBqakpMwai8WnaO27oNxGIJXLw45qlk9OMIgAp0zNGaSqUwODiEugCjaXZm7b5JJhOyd1g+L2Ln6Q07XiMGfPEiJ7cgPcC2sRsw7fHNTenly9wZcDu9N9x3zwAD8xS9vb2CDw5x9963wmlTgrG72woodahrmkfSlj7s9BWMtzKglIPBgNwB83kDS0v3UTReCYd9XXuADhVg6i4trYC23CPpi6J8yy9n/zormXrJTaYuOGDv1R4eP/4FDx/+IK7f3vnqKsioVCqJnklhbu5TXL58CanRFAJiw2JDU9hb8rmxsWH5/T5Bt0GJ8PnzHRH0e4jfxZ5XwtDQBXGC0LnmAR1znSMRFQqG4IQBzMzM4NbcLUy+PyGD1+s1ccPEpN3e3ra4Pu3s/CEYbwurqz+KZtsX6C9IJ2RElR0J+Rz/eEoCoY9i0RBXNImbN2cxPX0VExPvyQVXy2bvWmtrP+PRow2B+FQEHpRkQ6O/UwiEnEI2DQZ7cO3aDG7cyEATQ8MKiKsVjcbkwKHSXz2xG2BmhPOCzWqaFbFnNKDzxBQG5ot/UngwldlYLC5D6Qz8X4iK+xYP/Ntg/gfwJ/muJoaHg9WOAAAAAElFTkSuQmCC";

    /* setting keys */
    private static final String noTosKey = "no-tos";
    /**
     * Session-asset flag names: noTosKey skips the welcome notice in onResume, and anonymousKey
     * lets a build with no tester go straight to the upload step without reading accounts.
     */
    private static final String anonymousKey = "anonymous";

    /**
     * Handles the reply from the verify-tester post made when email is required. A reply with a
     * tester id registers that tester and continues. A reply without one, or any failure, ends in
     * a dialog whose only button finishes the activity.
     */
    private ResponseCallback verifyTesterListener = new ResponseCallback() {

        @Override
        public final void onSuccess(String response) {

            // Runs the base callback first, so any shared bookkeeping there happens before this
            // override decides the flow.
            super.onSuccess(response);

            Log.v("TESTFAIRYSDK", "verifyTester returned " + response);

            try {
                JSONObject jsonObject = new JSONObject(response);
                // A missing testerId falls back to -1, which selects the error branch below rather
                // than throwing.
                int testerId = jsonObject.optInt("testerId", -1);
                String testerSecret = jsonObject.optString("secret");

                if (testerId == -1) {
                    // getString throws if the error reply has no message field; the catch below
                    // then shows the generic error instead of the account list.
                    String message = jsonObject.getString("message");

                    // Fetches accounts in the same order checkAccountsAndProceed does: the tester
                    // app's account type first, then every account type. The emails listed to the
                    // user are therefore the ones that were hashed and sent.
                    List accounts = AccountUtils.getAccounts(WelcomeActivity2.this, "com.lanviza.app");
                    if (accounts.isEmpty()) {
                        accounts = AccountUtils.getAccounts(WelcomeActivity2.this, null);
                    }

                    // Builds a readable report, for example a message followed by lines such as a
                    // tab, an asterisk and one account name per line, so the tester can see which
                    // addresses the server rejected.
                    String emails = message + "\nEmails on device: \n";
                    Iterator it = accounts.iterator();
                    while (it.hasNext()) {
                        String email = (String) it.next();
                        emails += "\t* " + email + "\n";
                    }
                    Log.i("TESTFAIRYSDK", "verifyTester response with error message " + emails);
                    showErrorWithExit(emails);
                } else {
                    // Tester id and secret are saved before the session asset is reloaded and
                    // before any upload is scheduled, and the upload step runs only after both.
                    Bootstrap.getInstance().getSessionAsset().saveTester(testerId, testerSecret);
                    Bootstrap.getInstance().reloadSessionAsset(WelcomeActivity2.this);

                    uploadPendingEvents();
                }
            } catch (Exception e) {
                // Covers malformed JSON, the missing message field and failures in saving or
                // reloading; all of them end in the Exit dialog.
                Log.e("TESTFAIRYSDK", "Something died", e);
                showErrorWithExit(Messages.GENERIC_ERROR);
            }
        }

        @Override
        public final void onFailure(Throwable error, String content) {
            // A failed verify call cannot be skipped: the dialog's only button finishes the
            // activity, so the main activity is never started on this path.
            super.onFailure(error, content);
            showErrorWithExit(Messages.GENERIC_ERROR);
        }

    };

    /**
     * Handles the reply from createTesterWithProgress. Unlike verification, every failure here
     * shows a Continue dialog, which still proceeds to the upload step and the main activity.
     */
    private ResponseCallback createTesterListener = new ResponseCallback() {

        @Override
        public final void onSuccess(String response) {
            super.onSuccess(response);

            // The spinner is dismissed first on both success and failure, so it never stays on
            // screen under a following dialog or after the switch to the main activity.
            dismissProgressDialog();

            Log.v("TESTFAIRYSDK", "createTester returned " + response);

            try {
                JSONObject jsonObject = new JSONObject(response);
                // getInt and getString throw when either field is absent, so a reply without a
                // tester id or secret lands in the catch and offers Continue without saving
                // anything.
                int testerId = jsonObject.getInt("testerId");
                String testerSecret = jsonObject.getString("secret");

                Bootstrap.getInstance().getSessionAsset().saveTester(testerId, testerSecret);
                Bootstrap.getInstance().reloadSessionAsset(WelcomeActivity2.this);

                uploadPendingEvents();

            } catch (Exception e) {
                Log.e("TESTFAIRYSDK", "Something died", e);
                showMessageWithContinue(Messages.GENERIC_ERROR);
            }
        }

        @Override
        public final void onFailure(Throwable error, String content) {
            super.onFailure(error, content);

            dismissProgressDialog();

            Log.e("TESTFAIRYSDK", "createTester failed with " + content, error);

            // Only a ConnectException gets the connection message; timeouts, HTTP errors and any
            // other throwable fall back to the generic text.
            String errorMessage = Messages.GENERIC_ERROR;
            if (error instanceof ConnectException) {
                errorMessage = Messages.CONNECTION_ERROR;
            }

            showMessageWithContinue(errorMessage);
        }
    };

    /**
     * Spinner shown while a tester is being created; set in createTesterWithProgress and cleared
     * again by dismissProgressDialog when the reply arrives.
     */
    private ProgressDialog progressDialog = null;

    /**
     * Yes on the welcome dialog. Acceptance is stored before the flow continues, so later runs of
     * onResume skip the notice and go straight to the account check.
     */
    private DialogInterface.OnClickListener acceptClickListener = new DialogInterface.OnClickListener() {
        @Override
        public final void onClick(DialogInterface dialog, int which) {
            markTosAccepted();
            DialogHelper.dismissDialog(dialog);
            checkAccountsAndProceed();
        }
    };

    /**
     * No on the welcome dialog ends the whole process with status 0, not just this activity, so
     * the main activity never starts.
     */
    private DialogInterface.OnClickListener declineClickListener = new DialogInterface.OnClickListener() {

        @Override
        public final void onClick(DialogInterface dialog, int which) {
            System.exit(0);
        }
    };
    /**
     * The welcome dialog is cancelable; back or an outside tap ends up here and exits the process
     * the same way as No.
     */
    private DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

        @Override
        public final void onCancel(DialogInterface dialog) {
            System.exit(0);
        }
    };

    /**
     * Last step of every continuing path: each of its three branches ends in switchToMainActivity.
     * Uploads are only scheduled, not awaited, so the switch never waits on the network.
     */
    final void uploadPendingEvents() {

        // Without a connection the pending count is not even read; queued items stay where they
        // are for a later launch.
        if (!NetworkUtils.isConnected(this)) {
            Log.v("TESTFAIRYSDK", "Not connected to network, skipping event upload");
            switchToMainActivity();
            return;
        }

        // A fresh uploader is built on each call; it is created after any tester credentials were
        // saved by the callbacks.
        BackgroundUploader eventUploader = new BackgroundUploader(this, Bootstrap.APP_STATE_PROVIDER);
        Log.v("TESTFAIRYSDK", "There are " + eventUploader.pendingCount() + " files waiting to be uploaded");

        // With nothing queued, scheduling is skipped and the flow moves on at once.
        if (eventUploader.pendingCount() == 0) {
            Log.v("TESTFAIRYSDK", "No anonymous events waiting");
            switchToMainActivity();
            return;
        }

        eventUploader.scheduleUpload();
        switchToMainActivity();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Bootstrap must be initialized before anything below, since the expire handler and every
        // later step read the session asset and options through it.
        Bootstrap.getInstance().initialize(this);

        // A MAIN/LAUNCHER start into a task that already has activities below this one finishes at
        // once. The welcome flow therefore does not run again on top of an app that is already
        // open. Finishing inside onCreate also means onResume is not called for this instance.
        if (!isTaskRoot()) {
            final Intent intent = getIntent();
            final String intentAction = intent.getAction();
            if (intent.hasCategory(Intent.CATEGORY_LAUNCHER) && intentAction != null && intentAction.equals(Intent.ACTION_MAIN)) {
                Log.w("TESTFAIRYSDK", "isTaskRoot returned false, finishing early");
                finish();
                return;
            }
        }

        // launched to report an expired build
        if (getIntent().hasExtra("expire")) {
            // The extra must hold a serializable ExpiredSessionHandler; the cast throws for any
            // other type. onResume checks the same extra so that the welcome flow stays out of the
            // way.
            ExpiredSessionHandler expire = (ExpiredSessionHandler) getIntent().getSerializableExtra("expire");
            expire.perform(this);
            return;
        }
    }

    /**
     * True when the session asset has the no-tos flag, which lets onResume skip the notice even if
     * it was never accepted.
     */
    private static boolean isTosSkipped() {
        return Bootstrap.getInstance().getSessionAsset().isFlagSet(noTosKey);
    }

    /**
     * Chooses the branch in checkAccountsAndProceed: when true, hashed emails are verified against
     * the server; otherwise a tester is created or the session stays anonymous.
     */
    private static boolean isEmailRequired() {
        return Bootstrap.getInstance().getOptions().isEmailRequired();
    }

    @Override
    protected void onResume() {
        // onResume runs again whenever the activity returns to the foreground, for example after
        // the add-account settings screen. The account check then reruns and sees newly added
        // accounts.
        super.onResume();

        // launched to report an expired build
        if (getIntent().hasExtra("expire")) {
            return;
        }

        final boolean tosSkipped = isTosSkipped();
        // getPreferences stores data in a file tied to this activity's class, so acceptance is
        // remembered per activity class, and markTosAccepted must write through the same call.
        final SharedPreferences settings = getPreferences(MODE_PRIVATE);
        final boolean tosAccepted = settings.getBoolean(Messages.TOS_ACCEPTED_KEY, false);

        if (tosSkipped || tosAccepted) {
            checkAccountsAndProceed();
        } else {
            showWelcomeDialog();
        }
    }

    /**
     * Non-fatal error dialog used after a failed tester creation. Continue proceeds to the upload
     * step and the main activity, and the dialog cannot be dismissed any other way.
     */
    private void showMessageWithContinue(String errorMessage) {

        AlertDialog.Builder dialog = DialogHelper.createBuilder(this);
        dialog.setMessage(errorMessage);
        dialog.setCancelable(false);
        dialog.setPositiveButton("Continue", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                DialogHelper.dismissDialog(dialog);
                uploadPendingEvents();
            }
        });

        final AlertDialog alertDialog = dialog.create();
        // runOnUiThread shows the dialog directly when already on the UI thread and posts it
        // otherwise, so this works from network callbacks on any thread.
        runOnUiThread(new Runnable() {
            @Override
            @SuppressWarnings("deprecation")
            public void run() {
                // Skips showing once the activity is finishing, so no dialog is attached to a
                // window that is going away.
                if (!isFinishing()) {
                    alertDialog.show();
                }
            }
        });
    }

    /**
     * Fatal error dialog: Exit only finishes this activity, so the main activity is not started
     * and the app closes if nothing else is in the task.
     */
    private void showErrorWithExit(String errorMessage) {

        AlertDialog.Builder dialog = DialogHelper.createBuilder(this);
        dialog.setMessage(errorMessage);
        dialog.setCancelable(false);
        dialog.setPositiveButton("Exit", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                DialogHelper.dismissDialog(dialog);
                finish();
            }
        });

        final AlertDialog alertDialog = dialog.create();
        runOnUiThread(new Runnable() {
            @Override
            @SuppressWarnings("deprecation")
            public void run() {
                if (!isFinishing()) {
                    alertDialog.show();
                }
            }
        });
    }

    /**
     * Clearing the field after dismissal marks that no spinner is open; createTesterWithProgress
     * assigns a new one each time.
     */
    private void dismissProgressDialog() {
        DialogHelper.dismissDialog(progressDialog);
        progressDialog = null;
    }

    private void sendHashedEmails() {
        List<String> accountsOk = AccountUtils.getAccounts(this, "com.lanviza.app");

        if (accountsOk.isEmpty()) {
            // lets try all of them
            accountsOk = AccountUtils.getAccounts(this, null);
        }

        SessionConfig sessionSettings = Bootstrap.getInstance().getSessionAsset();

        ApiClient client = new ApiClient(sessionSettings.getServerUrl());

        String hashed = hashEmails(accountsOk);
        String buildIdAsString = String.valueOf(sessionSettings.getBuildId());
        String projectIdAsString = String.valueOf(sessionSettings.getProjectId());

        RequestParams params = new RequestParams();

        params.put("hashedEmails", hashed);
        params.put("projectId", projectIdAsString);
        params.put("buildId", buildIdAsString);

        client.post(Messages.VERIFY_TESTER_PATH, params, verifyTesterListener);
    }

    private void createTester(String email) {
        final SessionConfig sessionSettings = Bootstrap.getInstance().getSessionAsset();

        final ApiClient client = new ApiClient(sessionSettings.getServerUrl());

        final String testerId = SessionConfig.getTesterId() + "";
        final String projectId = String.valueOf(sessionSettings.getProjectId());
        final String buildId = String.valueOf(sessionSettings.getBuildId());
        final String token = sessionSettings.getAppToken();

        final String tokenString = testerId + "-" + projectId + "-" + buildId + "-" + token;

        RequestParams params = new RequestParams();

        params.put("email", email);
        params.put("token", tokenString);

        client.post(Messages.CREATE_TESTER_PATH, params, createTesterListener);

    }

    /**
     * Shows a blocking, non-cancelable spinner with the density-matched icon. It then posts the
     * email and a token to the create-tester path, and createTesterListener removes the spinner
     * when the reply arrives.
     */
    private void createTesterWithProgress(String email) {

        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
        // Max 0 with indeterminate style gives a plain spinner with no progress value.
        progressDialog.setMax(0);
        progressDialog.setIcon(loadIconDrawable());
        progressDialog.setMessage("Please Wait..");
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setIndeterminate(true);
        // The spinner is only shown while the activity is live, but the request below is sent
        // either way.
        if (!isFinishing()) {
            progressDialog.show();
        }

        final SessionConfig sessionSettings = Bootstrap.getInstance().getSessionAsset();

        final ApiClient client = new ApiClient(sessionSettings.getServerUrl());

        // Built from the stored tester id and the session's project id, build id and app token,
        // joined with dashes. For example, tester 0, project 12, build 34 and token abc give
        // "0-12-34-abc".
        final String testerId = SessionConfig.getTesterId() + "";
        final String projectId = String.valueOf(sessionSettings.getProjectId());
        final String buildId = String.valueOf(sessionSettings.getBuildId());
        final String token = sessionSettings.getAppToken();

        final String tokenString = testerId + "-" + projectId + "-" + buildId + "-" + token;

        RequestParams params = new RequestParams();

        params.put("email", email);
        params.put("token", tokenString);

        client.post(Messages.CREATE_TESTER_PATH, params, createTesterListener);
    }

    /**
     * Produces a comma-separated list of MD5 hex digests of the lowercased account names, in list
     * order. For example, two accounts give digest1 followed by a comma and digest2, while an
     * empty list gives an empty string with no commas. Lowercasing makes addresses that differ
     * only in case hash the same.
     */
    private String hashEmails(List<String> accountsOk) {
        String hashed = "";
        if (accountsOk.size() > 0) {
            final StringBuilder buffer = new StringBuilder();
            buffer.append(md5Hex(accountsOk.get(0).toLowerCase()));

            for (int i = 1; i < accountsOk.size(); i++) {
                buffer.append(",");
                String email = accountsOk.get(i).toLowerCase();
                buffer.append(md5Hex(email));
            }
            hashed = buffer.toString();
        }
        return hashed;
    }

    /**
     * Returns the MD5 of the string's bytes in the default charset as 32 lowercase hex characters,
     * or an empty string if anything throws. That empty result then appears in hashEmails' list as
     * an empty entry.
     */
    private static String md5Hex(final String message) {
        try {
            final MessageDigest md = MessageDigest.getInstance("MD5");
            final byte[] hash = md.digest(message.getBytes());
            final StringBuffer hex = new StringBuffer();
            for (int i = 0; i < hash.length; i++) {
                // Masking with 0xFF turns the signed byte into 0..255, and OR-ing 0x100 forces
                // three hex digits so the substring keeps two with any leading zero. For example,
                // byte 0x0A becomes 0x10A, "10a", then "0a", and byte -1 becomes 0x1FF, "1ff",
                // then "ff".
                hex.append(Integer.toHexString((hash[i] & 0xFF) | 0x100).substring(1, 3));
            }
            return hex.toString();
        } catch (Throwable e) {
            Log.e("TESTFAIRYSDK", "md5 Exception " + e.getMessage());
            return "";
        }
    }

    /**
     * Picks how the tester is identified. With email required, every account is hashed and
     * verified through verifyTesterListener. Otherwise a known tester id or the anonymous flag
     * skips straight to uploading. Failing those, the number of device accounts decides between
     * creating a tester, continuing anonymously, or asking the user to pick.
     */
    private void checkAccountsAndProceed() {
        final SessionConfig sessionSettings = Bootstrap.getInstance().getSessionAsset();

        if (isEmailRequired()) {
            // accounts registered by the tester app come first
            List<String> accounts = AccountUtils.getAccounts(this, "com.lanviza.app");

            // none found, fall back to all accounts on the device
            if (accounts.isEmpty()) {
                accounts = AccountUtils.getAccounts(this, null);
            }

            final SessionConfig sessionSettings2 = Bootstrap.getInstance().getSessionAsset();

            final ApiClient client = new ApiClient(sessionSettings2.getServerUrl());

            String hashed = hashEmails(accounts);
            String buildIdAsString = String.valueOf(sessionSettings2.getBuildId());
            String projectIdAsString = String.valueOf(sessionSettings2.getProjectId());

            RequestParams params = new RequestParams();

            params.put("hashedEmails", hashed);
            params.put("projectId", projectIdAsString);
            params.put("buildId", buildIdAsString);

            client.post(Messages.VERIFY_TESTER_PATH, params, verifyTesterListener);

        } else {
            // Any positive stored tester id means an earlier session already registered a tester,
            // so no account lookup or dialog happens again.
            final long testerId = SessionConfig.getTesterId();
            if (testerId > 0) {
                uploadPendingEvents();
            } else {
                // This is the first session of the build. For anonymous builds we avoid
                // checking for accounts and just upload the pending events, if there are any.
                Log.v("TESTFAIRYSDK", ANONYMOUS_BUILD_MESSAGE);
                // The anonymous flag skips reading accounts entirely, even when the device has
                // some.
                if (sessionSettings.isFlagSet(anonymousKey)) {
                    uploadPendingEvents();
                } else {
                    // Normal behavior for non-anonymous builds
                    final List<String> accounts = AccountUtils.getAccounts(this, null);
                    // Unlike the email-required branch, this lookup uses every account type at
                    // once. A single account is used without asking the user.
                    if (accounts.size() == 1) {
                        Log.d("TESTFAIRYSDK", Messages.ONE_ACCOUNT_FOUND);
                        // not an anonymous build and one account found
                        createTesterWithProgress(accounts.get(0));
                    } else if (accounts.size() == 0) {
                        // if there is no account on the device, continue normally
                        Log.d("TESTFAIRYSDK", "No accounts available on the device, continuing as an anonymous session");
                        uploadPendingEvents();
                    } else {
                        // Chooser for two or more accounts. It is not cancelable, so the user must
                        // pick an account or the add-account entry to move on.
                        AlertDialog.Builder accountsDialog = DialogHelper.createBuilder(this);
                        accountsDialog.setTitle(Messages.SELECT_ACCOUNT_TITLE);
                        accountsDialog.setCancelable(false);

                        final ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.select_dialog_item);
                        for (String account : accounts) {
                            adapter.add(account);
                        }

                        // The add-account entry is appended only when some activity can handle the
                        // add-account settings action, so tapping it never fails to resolve.
                        List<?> addAccountActivity = Bootstrap.getInstance().resolveIntentActivities(this, new Intent(Settings.ACTION_ADD_ACCOUNT));
                        if (addAccountActivity.size() > 0) {
                            adapter.add(Messages.ADD_ACCOUNT_LABEL);
                        }

                        accountsDialog.setAdapter(adapter, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int position) {
                                // positions past the accounts belong to the "add account" entry
                                if (position >= accounts.size()) {
                                    openAddAccountSettings();
                                } else {
                                    String email = adapter.getItem(position);
                                    Log.v("TESTFAIRYSDK", "You have selected email " + email);
                                    createTesterWithProgress(email);
                                }
                                DialogHelper.dismissDialog(dialog);
                            }
                        });

                        if (!isFinishing()) {
                            accountsDialog.show();
                        }
                    }
                }
            }
        }
    }

    /**
     * commit writes synchronously, so acceptance is on disk before checkAccountsAndProceed runs
     * and before any later onResume reads it.
     */
    private void markTosAccepted() {
        final SharedPreferences settings = getPreferences(MODE_PRIVATE);
        final SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(Messages.TOS_ACCEPTED_KEY, true);
        editor.commit();
    }

    /**
     * This activity stays open behind the settings screen; returning brings it back through
     * onResume, which restarts the account check.
     */
    private void openAddAccountSettings() {
        startActivity(new Intent(Settings.ACTION_ADD_ACCOUNT));
    }

    /**
     * densityDpi at or above DisplayMetrics.DENSITY_HIGH (240) takes the larger image; lower
     * densities take the smaller one. The base64 text is decoded and turned into a drawable
     * through the activity's resources, so it is scaled for the current screen.
     */
    private Drawable loadIconDrawable() {
        final DisplayMetrics metrics = getResources().getDisplayMetrics();

        String iconData;

        if (metrics.densityDpi >= DisplayMetrics.DENSITY_HIGH) {
            iconData = highDensityIconData;
        } else {
            iconData = lowDensityIconData;
        }

        final byte[] decoded = Base64.decode(iconData, Base64.DEFAULT);
        ByteArrayInputStream imageStream = new ByteArrayInputStream(decoded);
        Drawable icon = new BitmapDrawable(getResources(), imageStream);

        return icon;
    }

    /**
     * Shows the notice with Yes and No. The dialog is cancelable and its cancel listener exits, so
     * every way out either stores acceptance and continues or ends the process.
     */
    private void showWelcomeDialog() {
        Log.v("TESTFAIRYSDK", "Showing welcome dialog");
        AlertDialog.Builder dialog = DialogHelper.createBuilder(this);
        dialog.setIcon(loadIconDrawable());

        dialog.setMessage(privacyNoticeText);
        dialog.setTitle(noticeTitle);

        dialog.setPositiveButton("Yes", acceptClickListener);
        dialog.setNegativeButton("No", declineClickListener);

        dialog.setCancelable(true);
        dialog.setOnCancelListener(cancelListener);

        final AlertDialog alertDialog = dialog.create();
        if (!isFinishing()) {
            alertDialog.show();
        }
    }

    /**
     * Resolves the meta-data name to a class. A leading dot is prefixed with the package name, so
     * ".Main" in package "com.app" becomes "com.app.Main". If loading fails, it retries with the
     * package name and a dot in front, for example "ui.Main" becoming "com.app.ui.Main". Bootstrap
     * is told each name before that name is tried. A second failure throws to
     * switchToMainActivity.
     */
    private Class loadActivityClass(String className) throws ClassNotFoundException {
        if (className.startsWith(".")) {
            String packageName = getPackageName();
            Log.v("TESTFAIRYSDK", "Prefixing activity name with " + packageName);
            className = packageName + className;
        }
        Bootstrap.getInstance().setMainActivity(className);

        Class activityClass;
        try {
            activityClass = Class.forName(className);
            return activityClass;
        } catch (ClassNotFoundException e) {
            Log.v("TESTFAIRYSDK", "Can't load " + className + ", trying to prefix with " + getPackageName());
            Bootstrap.getInstance().setMainActivity(getPackageName() + "." + className);
            activityClass = Class.forName(getPackageName() + "." + className);
        }
        return activityClass;
    }

    private void switchToMainActivity() {
        try {
            // finish() comes first, so this activity leaves the back stack and pressing back from
            // the main activity does not return here.
            finish();

            ActivityInfo info = getPackageManager().getActivityInfo(getComponentName(), PackageManager.GET_META_DATA | PackageManager.GET_ACTIVITIES);
            // Reads the mainActivity entry from this activity's own manifest meta-data; without
            // that entry the lookup fails and the catch below ends the process.
            String className = info.metaData.getString("com.lanviza.sdk.mainActivity");

            Log.v("TESTFAIRYSDK", "Switching to " + className);
            // Copying the launch intent keeps its action, categories, data and extras, so the main
            // activity receives what this activity was started with; only the target class
            // changes.
            Intent intent = new Intent(getIntent());
            Class activityClass = loadActivityClass(className);

            intent.setClass(this, activityClass);
            startActivity(intent);
            // Zero animations make the handoff from this activity to the main one show no
            // transition.
            overridePendingTransition(0, 0);
        } catch (Exception e) {
            // Any failure here, such as missing meta-data or a class that cannot be loaded, is
            // logged and ends the process with status 1, since this activity has already finished.
            Log.e("TESTFAIRYSDK", Messages.SWITCH_ERROR, e);
            System.exit(1);
        }
    }
}
