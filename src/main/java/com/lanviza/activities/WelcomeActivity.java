/*
 * Gates app start behind a one-time terms notice and tester identification, then forwards to the
 * host app's main activity. onCreate initializes the Bootstrap singleton, drops duplicate launcher
 * starts, and hands "expire" intents to an ExpiredSessionHandler. onResume shows the notice unless
 * the session skips it or acceptance is stored, then calls checkAccountsAndProceed. That method
 * verifies hashed device emails with the server, reuses a stored tester id, or picks an account to
 * register a tester; the network callbacks save the returned id and secret into the session
 * config. Most routes end in uploadPendingEvents, which queues pending uploads when online and
 * then starts the class named in this activity's manifest metadata.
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
import android.content.pm.ResolveInfo;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.ArrayAdapter;

import com.lanviza.SessionConfig;
import com.lanviza.StringConstants;
import com.lanviza.expiration.ExpiredSessionHandler;
import com.lanviza.http.RequestParams;
import com.lanviza.http.ResponseCallback;
import com.lanviza.internal.Bootstrap;
import com.lanviza.network.NetworkUtils;
import com.lanviza.api.ApiClient;
import com.lanviza.util.AccountUtils;
import com.lanviza.DialogHelper;
import com.lanviza.upload.BackgroundUploader;

import java.io.ByteArrayInputStream;
import java.net.ConnectException;
import java.security.MessageDigest;
import java.util.List;

import org.json.JSONObject;

/**
 * Holds no state of its own beyond the progress dialog and the listener and callback fields.
 * Session data lives in Bootstrap's session asset, and the accepted-terms flag is kept in this
 * activity's private preferences.
 */
public class WelcomeActivity extends Activity {

    /**
     * Log tag used for every message this activity writes.
     */
    private static final String SDK_TAG = "BETAKITSDK";

    /**
     * Body of the notice dialog. Yes stores acceptance and proceeds, while No or cancelling the
     * dialog ends the process.
     */
    private static final String welcomeMessage = "This application is used for testing purposes only and its use is monitored. Please read Betakit's full privacy policy at http://betakit.example/tester-tos-privacy.\n\nDid you read the privacy policy and would like to participate in the testing?";
    private static final String noticeTitle = "NOTICE";

    // Notice icon for high-density screens
    private static final String highDensityIconPng = "iVBORw0KGgoAAAANSUhEUgAAAHgAAAB4CAIAAAC2BqGFAAAACXBIWXMAAAAAAAAAAAHqZRakAAAEJGlDQ1BJQ0MgUHJvZmlsZQAAOBGFVd9v21QUPolvUqQWPyBYR4eKxa9VU1u5GxqtxgZJk6XtShal6dgqJOQ6N4mpGwfb6baqT3uBNwb8AUDZAw9IPCENBmJ72fbAtElThyqqSUh76MQPISbtBVXhu3ZiJ1PEXPX6yznfOec7517bRD1fabWaGVWIlquunc8klZOnFpSeTYrSs9RLA9Sr6U4tkcvNEi7BFffO6+EdigjL7ZHu/k72I796i9zRiSJPwG4VHX0Z+AxRzNRrtksUvwf7+Gm3BtzzHPDTNgQCqwKXfZwSeNHHJz1OIT8JjtAq6xWtCLwGPLzYZi+3YV8DGMiT4VVuG7oiZpGzrZJhcs/hL49xtzH/Dy6bdfTsXYNY+5yluWO4D4neK/ZUvok/17X0HPBLsF+vuUlhfwX4j/rSfAJ4H1H0qZJ9dN7nR19frRTeBt4Fe9FwpwtN+2p1MXscGLHR9SXrmMgjONd1ZxKzpBeA71b4tNhj6JGoyFNp4GHgwUp9qplfmnFW5oTdy7NamcwCI49kv6fN5IAHgD+0rbyoBc3SOjczohbyS1drbq6pQdqumllRC/0ymTtej8gpbbuVwpQfyw66dqEZyxZKxtHpJn+tZnpnEdrYBbueF9qQn93S7HQGGHnYP7w6L+YGHNtd1FJitqPAR+hERCNOFi1i1alKO6RQnjKUxL1GNjwlMsiEhcPLYTEiT9ISbN15OY/jx4SMshe9LaJRpTvHr3C/ybFYP1PZAfwfYrPsMBtnE6SwN9ib7AhLwTrBDgUKcm06FSrTfSj187xPdVQWOk5Q8vxAfSiIUc7Z7xr6zY/+hpqwSyv0I0/QMTRb7RMgBxNodTfSPqdraz/sDjzKBrv4zu2+a2t0/HHzjd2Lbcc2sG7GtsL42K+xLfxtUgI7YHqKlqHK8HbCCXgjHT1cAdMlDetv4FnQ2lLasaOl6vmB0CMmwT/IPszSueHQqv6i/qluqF+oF9TfO2qEGTumJH0qfSv9KH0nfS/9TIp0Wboi/SRdlb6RLgU5u++9nyXYe69fYRPdil1o1WufNSdTTsp75BfllPy8/LI8G7AUuV8ek6fkvfDsCfbNDP0dvRh0CrNqTbV7LfEEGDQPJQadBtfGVMWEq3QWWdufk6ZSNsjG2PQjp3ZcnOWWing6noonSInvi0/Ex+IzAreevPhe+CawpgP1/pMTMDo64G0sTCXIM+KdOnFWRfQKdJvQzV1+Bt8OokmrdtY2yhVX2a+qrykJfMq4Ml3VR4cVzTQVz+UoNne4vcKLoyS+gyKO6EHe+75Fdt0Mbe5bRIf/wjvrVmhbqBN97RD1vxrahvBOfOYzoosH9bq94uejSOQGkVM6sN/7HelL4t10t9F4gPdVzydEOx83Gv+uNxo7XyL/FtFl8z9ZAHF4bBsrEwAACoNJREFUeAHtnctPG1cXwDF+gDF2MNgQXgbj8MZGBPiiiLaQZhEpVRefEinLrLLI7ltU6qJ/SXbdVkJJF22iJEDCG/IBERgwLwMxYGMGg/EbbEMPscTHB6nt8fieO6GDomjsOfeec373+M6d+xR9+PAhQ/gjTyCTvApBwykBATRSHAigBdCJCITD0f39/URSfLkv4YshbOw4OjpaXl622Ww7OzuPHz+OJQXuUqmYTTaosnwHvbe3Nzc3t7u7q1QqdTpdSUmJ3+/v6+uDL71e76NHj4CWz+ebnp4uLCysrq5GhcdGGe9ALy4ujoyMgAvAMRwOHx4eut3uQCAgk2UrlYqcnJxIJGK3b2dkHItEoqGhoY2NDYZh4P+nT5+ycRxbVkS9HR0KhdY+/12/fr2/v39lZSU1BlKp/Kef/iMSZeblqRUKeWqZkEtFGbTD4ZicnHzz5k00evLZyWNurmZKJFkdHd9UVVXp9eXwC5DJZNwyTFtqaqDh2WU2T8Nvf2VlNRoNp82hjAyxWCqRyOvqqnUVhrZWo0aTn8bMU86KDmh4oL148QIeaB6PD2rblK2Pk1AkkiiUBdWG+pq6yvbWJrmccmWCDRoQ9/b2vn8/cHgYjIMpvbdMpm/v3ftWpyvOzKT2goaqGBoMw8PDPT09mJShzCyWif7+EbudOTmJPQnSW45J5YYK2mKxjI19iEajSZmWPqFwOGg2TwyNjPv9eD+jC+bjgR4bG+vu7nY6HRcswPkYDPoWFha2HHS0g48YLywQRy9f/gENDKg6cLB+UQvj/DQ2NmXQV0gkGF5fsIF4REO/xOBg/+joKF3KMbfXrFbrmu0CApyPxEFDvQyxDG/SOP7E1wLv6lMTMz5fIL4YibtkQX/6ZHv+/DmvOjOXl+fnFxa9Xj8JmnHyJFJbRSLR9fU16EWZmJhCbsnFcTV2y+nc6n3bV6gphBf0hMJpFCAS0YGAf3BwcHh4lG+UY+DcHjf0viK3qYmAVqlUzc3NcnlOGiMijVn5vR77tgM6W9KYZ8KsiIAGrcenf+nsKkroSfICJycRxulCfj4TAe10Og8ODvDfAJNnvWm3u1x7yctzlyTyMHz27NnREXBG/W2yYrFtX11aslZWlrNKxUWYSERnZ2fv7+8iP23YUnA6d9km4SJPBHRTUxMXm3DSIjeliYA2mUw4sLhocTI7Ho+XSw6s0hIBDePWrIygIry7s475ykoENAz+U2HHVmkggNc9TQQ0zHdh6zMVeWjqo+klAhpmaqE5wE3RVw6am/NXMzWRiL6aqLh5RQQ0zEbkZtUVTE0E9O3bt4W1BBeChQhosVjMw2mGFzxH/kgENEwt1Gg0yJ6koA5ad2gtPCKgoVOprKwsBc+Rk4yOjn/doBUKhcFggAoEGRxbddvbdoeDYZsqNXkiEQ2m5ObmwoBWajahpdrb88xZUpz3ztZIUqBhRUlxcTFba5Dlj49DoYAbp9+cFGiwHscBLmUDY0B+fyASwXgRJwIaEMOaH4tlkQsFnLSBgA9WIiHoIgIaTLfb7YSm8qcRCjyu5XKlSJTGLP82KyKgIaJhbuPf6uTNDZlMUVJSnpuLMWWJCGjekExgiFKZXaEvw1lvQQS0SCTOyspK4CUPbpdXNJaXFuEYQgQ0dHR87sAjknkauahUSrSFiKRYgAO8nXt3VlQF6ryza9IXpEDD6nidrpS09RzzLy0t5JhD8slJgYaF3bBOGBaxJm8KmiSs9YSF4zfbuvR6vAEKUqCBmtFo4sny4PNFeLqiVqG92dbR9d2/MPf3IAi6okLX1tZ23kk+XAPl2vq6+/fvGAwVmPYQBA1udHbeobLWLA7BsrLyB/++p8nHewzGjCELGtp5nZ2dvBo/lMmyrl1TxikJQrfIggaju7q6Ghrq+BPXYjGd5eBEJqKfDwq1Wv3w4UPYV2ZzcxM6QILB4Orqutd7cF7mn3BNHDTsfFRUVKTVagExdDZBF/Dr169hiSet9QAnJyiddZdihzjomEbouIGBxNg1DL7AayOsgr9kDMYXaKOxF5whXkdf0Acfy8tht6Pcy99f7W8ogIYBcrVaSwWrXE5tfyUKoAFxS4uRCmipVPHgwX0qqumALihQU/EWlGo02K8qMU/pgNbr9fj9TbBHG4xI0CpgOqBhc7QffvgRutAw3YYRwrt3OzA1ntdFBzRYYDI1QY153hSE64YGarvEUgPNqw4QhDKmCBrBOx6pEEAjFYYA+qqD3tmhsOiTitJYSdKJaIvF+ttvf0SjqNPGQB0oBdVIMfz/apB6784rnZ62vHw5EAgw4TDqnmiHh57j4+jvv/dAt3hzc/15kxCusUHPL6z8+erdLrOBTDmGEpQyzPqfr6LSLGlD3Q0EvmcqUKsO2DXTsWVnGBsE15kFyBegGgwAM5C38EQFzTD7PT0jx1S3goVyBQPADDAGs4xRQYNjkUgQ/mF6eFkXFRtQQXd3v7rsNq1vkI0RP3nyhLSrsH+0y+X+9dfuzc0Nv58XW3mEw4FQ6HhhYQ1mYsJ4pkxGfI4g8cMUJidnbTb7+PhkNBoKBCi8pMQJo5wcjVicfetWK5wN1draFEeS+y1SzTuYXDAzY4EHzsjIVDC4H40G0nvYCnfPIQcoeBh/GBh4L5erHQ6nVqs2meoJHSRCBDRsO26xrI6Pj3k8+7ARKA8Rn5UT2BaNwu6egbdvnSqVGiKjvr7KYNCfCaTrIm1VB+wZHQoFp82Wyf+atxx2n4fasQUc0eSqikuLS1rbjc3G+uxsuUSSntEvrhENk49gVSEcEDRnWfK4XbOzs7TOpeDI9yw5hMiix+F2252OLVVeQWN9jUqVC6fOwZSrM5kULjhFtMu1v7hshRMKGMa5vr5J5a06BZ+TTwKDbZWVZVptkd5gqK02cBm8TxE0BLJ5bml89KPVCmcT+KEiTt76r04SFgnAok+DwXTrdouxsSa10GYN+uDAazbPz81ZFxd5t38/6SLMypLX1t5sbDQYjQ1sJ1mzqKNheqDH4+nrGx4bG/X7UTsKSBNMMn84smBmZthqnYcBhO+/74ANSZJfdZsU6NNeN8fu2trGyoplft4SDFLre0uSCFExCLKRkSG323XjRj0cT1lcrElmmn2CqgM2/t3ZYQaGpvZ2d5zMRtAfuNrVcfIlBBW3XJFTpC3P1xR+983NwkItrMONk/zLoOFU3b09t3Xt08dJ88KS+TjCi3OB4rhB91amJKuuxtjSaoSDuPLz86TSL/ScXATt84Wc0DG+vjEx8ZFhHP/Muji1YlMo1FptcVtbi66yHJY45OZmn8/nf3U09LGtrtpmZy2r64veA7/X6zovJ1wnJABBCf9cLqfymqKqsrapqb6qSne20eJpRENzwmZzwMFo7971Hni9QkWRkGlCAahMrimVd+7chVn3sSNYRT///AskW1hasG/aEqYXBNgSKCnT1dXUQSpRe3s728SCfAoEUIeyUrDvyiQRQCMVpQBaAI1EAEmNENECaCQCSGqEiBZAIxFAUiNEtAAaiQCSGiGiBdBIBJDUCBEtgEYigKRGiGgBNBIBJDVCRAugkQggqREiWgCNRABJjRDRAmgkAkhq/gLgXxpiZcAabQAAAABJRU5ErkJggg==";

    // Notice icon for other screens
    private static final String lowDensityIconPng = "iVBORw0KGgoAAAANSUhEUgAAACAAAAAgCAYAAABzenr0AAAEJGlDQ1BJQ0MgUHJvZmlsZQAAOBGFVd9v21QUPolvUqQWPyBYR4eKxa9VU1u5GxqtxgZJk6XtShal6dgqJOQ6N4mpGwfb6baqT3uBNwb8AUDZAw9IPCENBmJ72fbAtElThyqqSUh76MQPISbtBVXhu3ZiJ1PEXPX6yznfOec7517bRD1fabWaGVWIlquunc8klZOnFpSeTYrSs9RLA9Sr6U4tkcvNEi7BFffO6+EdigjL7ZHu/k72I796i9zRiSJPwG4VHX0Z+AxRzNRrtksUvwf7+Gm3BtzzHPDTNgQCqwKXfZwSeNHHJz1OIT8JjtAq6xWtCLwGPLzYZi+3YV8DGMiT4VVuG7oiZpGzrZJhcs/hL49xtzH/Dy6bdfTsXYNY+5yluWO4D4neK/ZUvok/17X0HPBLsF+vuUlhfwX4j/rSfAJ4H1H0qZJ9dN7nR19frRTeBt4Fe9FwpwtN+2p1MXscGLHR9SXrmMgjONd1ZxKzpBeA71b4tNhj6JGoyFNp4GHgwUp9qplfmnFW5oTdy7NamcwCI49kv6fN5IAHgD+0rbyoBc3SOjczohbyS1drbq6pQdqumllRC/0ymTtej8gpbbuVwpQfyw66dqEZyxZKxtHpJn+tZnpnEdrYBbueF9qQn93S7HQGGHnYP7w6L+YGHNtd1FJitqPAR+hERCNOFi1i1alKO6RQnjKUxL1GNjwlMsiEhcPLYTEiT9ISbN15OY/jx4SMshe9LaJRpTvHr3C/ybFYP1PZAfwfYrPsMBtnE6SwN9ib7AhLwTrBDgUKcm06FSrTfSj187xPdVQWOk5Q8vxAfSiIUc7Z7xr6zY/+hpqwSyv0I0/QMTRb7RMgBxNodTfSPqdraz/sDjzKBrv4zu2+a2t0/HHzjd2Lbcc2sG7GtsL42K+xLfxtUgI7YHqKlqHK8HbCCXgjHT1cAdMlDetv4FnQ2lLasaOl6vmB0CMmwT/IPszSueHQqv6i/qluqF+oF9TfO2qEGTumJH0qfSv9KH0nfS/9TIp0Wboi/SRdlb6RLgU5u++9nyXYe69fYRPdil1o1WufNSdTTsp75BfllPy8/LI8G7AUuV8ek6fkvfDsCfbNDP0dvRh0CrNqTbV7LfEEGDQPJQadBtfGVMWEq3QWWdufk6ZSNsjG2PQjp3ZcnOWWing6noonSInvi0/Ex+IzAreevPhe+CawpgP1/pMTMDo64G0sTCXIM+KdOnFWRfQKdJvQzV1+Bt8OokmrdtY2yhVX2a+qrykJfMq4Ml3VR4cVzTQVz+UoNne4vcKLoyS+gyKO6EHe+75Fdt0Mbe5bRIf/wjvrVmhbqBN97RD1vxrahvBOfOYzoosH9bq94uejSOQGkVM6sN/7HelL4t10t9F4gPdVzydEOx83Gv+uNxo7XyL/FtFl8z9ZAHF4bBsrEwAAAAlwSFlzAAALEwAACxMBAJqcGAAABE9JREFUWAntVltPG1cQ/tZe24CNbxDAmNCWIqS2b7kQlMpNUBVUtW+t+kJ+WYrkRBX/AEGaVFWhlRABpRIPqdJUoSSWguy1wV4uwtft+Y45VqKsd5eql5eOBGt75/KdmTnfjLa5uWnBo1iWBU3T4Pf74fP5pBW/t1otNBp18YT4XfPora2me9FmYAYMhUKo1WowTROVSkWCyefzGBkZwdjYmNSp1arCpXcQrgAYnCemrK+vY2trC7u7uzg4OJAAqtUq4vE4MplPcHV6Gu++My4zQjsvojmVgE4CgQBOTk6wuLiIlZX76OkJIRKJdEAxM41GQwLS9RDmb9/GF59/BssS9fAg7ULaKDK4rus4Pj7GwsIClpeXRZrTGBgYkL+z9qr+zBDLEI9H8M2dO3j27HcEg0G0PGShKwA65cmz2SzW1lYxPj6Oer0uT0tw6o/Y+Znv/H5dgvjuwQOcnlbhP2tUm/N1frIFQIcEkMvlRPCfMDqals3XseryodlsIhyO4NcnT2AYRZkp+nISWwA0YHqPjo5kLd2cqAAK+P5+CYVCXt4KN1tHACrlKoCXJ4E3mw0cHppe1NEVAK3Z4SQZOj2vsIRe7LoCYOB0Oo3h4WHZYF6cKZAEXi5XPIF3BBAOh5FMJmXnK+duT9a8r68XT5/+BpIUwThJ17c0JOUahiHJyK2ZXg/SbLbEdUzIm+Rm1xUAS9Df3y9pls7dTqIAUK9QKGJycrJNRpxQDmILgPUmvZL1MpkMBF1LsnHrAzZeuXyAL7/6GleuXBLc4V4Cx2HELMzOzsrgHELFojO5cBSXyyY++vADJBJxySNumbPNADOmshCNRjE/P4/r1z8W/VDoDCG7rJL0fL725CQrepGuAGhMEHTEHWBqakpMwai8WnaO27oNxGIJXLw45qlk9OMIgAp0zNGaSqUwODiEugCjaXZm7b5JJhOyd1g+L2Ln6Q07XiMGfPEiJ7cgPcC2sRsw7fHNTenly9wZcDu9N9x3zwAD8xS9vb2CDw5x9963wmlTgrG72woodahrmkfSlj7s9BWMtzKglIPBgNwB83kDS0v3UTReCYd9XXuADhVg6i4trYC23CPpi6J8yy9n/zormXrJTaYuOGDv1R4eP/4FDx/+IK7f3vnqKsioVCqJnklhbu5TXL58CanRFAJiw2JDU9hb8rmxsWH5/T5Bt0GJ8PnzHRH0e4jfxZ5XwtDQBXGC0LnmAR1znSMRFQqG4IQBzMzM4NbcLUy+PyGD1+s1ccPEpN3e3ra4Pu3s/CEYbwurqz+KZtsX6C9IJ2RElR0J+Rz/eEoCoY9i0RBXNImbN2cxPX0VExPvyQVXy2bvWmtrP+PRow2B+FQEHpRkQ6O/UwiEnEI2DQZ7cO3aDG7cyEATQ8MKiKsVjcbkwKHSXz2xG2BmhPOCzWqaFbFnNKDzxBQG5ot/UngwldlYLC5D6Qz8X4iK+xYP/Ntg/gfwJ/muJoaHg9WOAAAAAElFTkSuQmCC";

    // Session option that skips the terms notice
    private static final String noTosKey = "no-tos";

    /**
     * Session option that lets a build with no tester id go straight to upload and launch, without
     * reading device accounts.
     */
    private static final String anonymousKey = "anonymous";

    // Logged when the build has no tester yet
    private static final String anonymousBuildMessage = "This is an anonymous build, checking accounts";

    /**
     * Handles the reply to verifyTester. A reply carrying a testerId registers that tester and
     * continues. Any other reply, parse error or network failure ends in the non-cancelable exit
     * dialog, so verification is a hard gate.
     */
    private ResponseCallback verifyCallback = new ResponseCallback() {
        @Override
        public void onSuccess(String response) {
            super.onSuccess(response);

            Log.v(SDK_TAG, "verifyTester returned");
            try {
                JSONObject jsonResponse = new JSONObject(response);
                // A missing testerId falls back to -1, which is read as a rejection. The message
                // field is then required: getString throws when it is absent, and the catch below
                // turns that into the generic exit dialog.
                int testerId = jsonResponse.optInt("testerId", -1);
                String secret = jsonResponse.optString("secret");
                if (testerId != -1) {
                    // The tester is saved before the session asset is reloaded, and the reload
                    // comes before uploadPendingEvents. The upload and the main activity therefore
                    // run against the updated session.
                    Bootstrap.getInstance().getSessionAsset().saveTester(testerId, secret);
                    Bootstrap.getInstance().reloadSessionAsset(WelcomeActivity.this);
                    uploadPendingEvents();
                } else {
                    String message = jsonResponse.getString("message");
                    // Repeats the account query verifyTester used, first the app's own account
                    // type and then all accounts. The exit message therefore lists the addresses
                    // whose hashes were sent.
                    List<String> emails = AccountUtils.listAccounts(WelcomeActivity.this, "com.lanviza.app");
                    if (emails.isEmpty())
                        emails = AccountUtils.listAccounts(WelcomeActivity.this, null);
                    message += "\nEmails on device: \n";
                    for (String email : emails)
                        message += "\t* " + email + "\n";
                    Log.i(SDK_TAG, "verifyTester response with error message " + message);
                    showExitDialog(message);
                }
            } catch (Exception e) {
                Log.e(SDK_TAG, "Something died", e);
                showExitDialog(StringConstants.GENERIC_ERROR_MESSAGE);
            }
        }

        @Override
        public void onFailure(Throwable error, String content) {
            super.onFailure(error, content);
            // Failure gets no retry; the user can only exit.
            showExitDialog(StringConstants.GENERIC_ERROR_MESSAGE);
        }

    };

    /**
     * Handles the reply to createTester. Unlike verifyCallback, it requires both fields: getInt
     * and getString throw when either is missing. Every error path offers Continue rather than
     * Exit, so the app still launches without a tester.
     */
    private ResponseCallback createCallback = new ResponseCallback() {
        @Override
        public void onSuccess(String response) {
            super.onSuccess(response);
            // Dismissing first closes the spinner from createTesterWithProgress, whether or not
            // the body parses.
            dismissProgress();

            Log.v(SDK_TAG, "createTester returned");
            try {
                JSONObject jsonResponse = new JSONObject(response);
                int testerId = jsonResponse.getInt("testerId");
                String secret = jsonResponse.getString("secret");
                Bootstrap.getInstance().getSessionAsset().saveTester(testerId, secret);
                Bootstrap.getInstance().reloadSessionAsset(WelcomeActivity.this);
                uploadPendingEvents();
            } catch (Exception e) {
                Log.e(SDK_TAG, "Something died", e);
                showContinueDialog(StringConstants.GENERIC_ERROR_MESSAGE);
            }
        }

        @Override
        public void onFailure(Throwable error, String content) {
            super.onFailure(error, content);
            // Failure dismisses the spinner too, so it never stays on screen.
            dismissProgress();
            Log.e(SDK_TAG, "createTester failed with " + content, error);
            String message = StringConstants.GENERIC_ERROR_MESSAGE;
            // A refused connection gets the connection-specific wording. Every other failure keeps
            // the generic message.
            if (error instanceof ConnectException)
                message = StringConstants.CONNECTION_ERROR_MESSAGE;
            showContinueDialog(message);
        }
    };

    /**
     * Set only by createTesterWithProgress and cleared by dismissProgress. It is null while no
     * registration request is pending.
     */
    private ProgressDialog progressDialog = null;

    /**
     * Acceptance is committed before proceeding, so the next onResume skips the notice.
     */
    private DialogInterface.OnClickListener yesListener = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int id) {
            markTosAccepted();
            DialogHelper.dismiss(dialog);
            checkAccountsAndProceed();
        }
    };

    /**
     * System.exit ends the whole process, not just this activity, so the host app never starts.
     */
    private DialogInterface.OnClickListener noListener = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int id) {
            System.exit(0);
        }
    };

    /**
     * Backing out of the cancelable notice counts as a refusal.
     */
    private DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
        public void onCancel(DialogInterface dialog) {
            System.exit(0);
        }
    };

    /**
     * Each branch calls launchMainActivity exactly once. Uploading is only scheduled here, so
     * launching never waits for it. When offline, the uploader is not even created.
     */
    final void uploadPendingEvents() {
        if (!NetworkUtils.isConnected(WelcomeActivity.this)) {
            Log.v(SDK_TAG, "Not connected to network, skipping event upload");
            launchMainActivity();
            return;
        }

        // The uploader works on files queued under Bootstrap's app-state provider. It is asked for
        // its pending count twice, once for the log and once for the check.
        BackgroundUploader uploader = new BackgroundUploader(WelcomeActivity.this, Bootstrap.APP_STATE_PROVIDER);
        Log.v(SDK_TAG, "There are " + uploader.pendingCount() + " files waiting to be uploaded");
        if (uploader.pendingCount() == 0) {
            Log.v(SDK_TAG, "No anonymous events waiting");
            launchMainActivity();
            return;
        }

        // Reached only when at least one file is pending.
        uploader.scheduleUpload();
        launchMainActivity();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Initialization runs before any check, because every later step reads the Bootstrap
        // session asset and options.
        Bootstrap.getInstance().initialize(this);

        // When this instance is not its task's root but was started by a launcher MAIN intent, the
        // app is already running. Finishing returns to the existing task instead of repeating the
        // welcome flow.
        if (!isTaskRoot()) {
            Intent intent = getIntent();
            String action = intent.getAction();
            if (intent.hasCategory(Intent.CATEGORY_LAUNCHER) && action != null) {
                if (action.equals(Intent.ACTION_MAIN)) {
                    Log.w(SDK_TAG, "isTaskRoot returned false, finishing early");
                    finish();
                    return;
                }
            }
        }

        // An expire extra hands control to the serialized handler. onResume checks the same extra
        // and returns, so neither the notice nor the account flow runs.
        if (getIntent().hasExtra("expire")) {
            ExpiredSessionHandler expire = (ExpiredSessionHandler) getIntent().getSerializableExtra("expire");
            expire.handle(this);
            return;
        }
    }

    /**
     * True when the session config carries the no-tos option, which overrides the stored
     * acceptance flag.
     */
    private static boolean isTosSkipped() {
        return Bootstrap.getInstance().getSessionAsset().hasOption(noTosKey);
    }

    /**
     * Reads the same option that checkAccountsAndProceed branches on first.
     */
    private static boolean requiresAccount() {
        return Bootstrap.getInstance().getOptions().isTesterVerificationEnabled();
    }

    /**
     * This runs on every resume, not only the first. Returning from the add-account settings
     * screen therefore rereads the device accounts and rebuilds the picker.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if (getIntent().hasExtra("expire"))
            return;

        boolean tosSkipped = isTosSkipped();

        // The flag lives in this activity's private preferences and defaults to false, so a fresh
        // install always shows the notice unless the session skips it.
        if (!tosSkipped && !getPreferences(Context.MODE_PRIVATE).getBoolean(StringConstants.TOS_ACCEPTED_KEY, false)) {
            showWelcomeDialog();
            return;
        }

        checkAccountsAndProceed();
    }

    /**
     * Non-cancelable, and Continue proceeds without a tester through uploadPendingEvents. Showing
     * goes through runOnUiThread so network callbacks can call it, and the dialog is skipped once
     * the activity is finishing.
     */
    private void showContinueDialog(String message) {

        AlertDialog.Builder builder = DialogHelper.createBuilder(WelcomeActivity.this);
        builder.setMessage(message);
        builder.setCancelable(false);
        builder.setPositiveButton("Continue", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                uploadPendingEvents();
            }
        });
        final AlertDialog welcomeDialog = builder.create();

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing())
                    welcomeDialog.show();
            }
        });
    }

    /**
     * Exit stops Bootstrap's services and then kills this process. There is no way back into the
     * flow from this dialog.
     */
    private void showExitDialog(String message) {

        AlertDialog.Builder builder = DialogHelper.createBuilder(WelcomeActivity.this);
        builder.setMessage(message);
        builder.setCancelable(false);
        builder.setPositiveButton("Exit", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Bootstrap.getInstance().killServices(WelcomeActivity.this);
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        });
        final AlertDialog welcomeDialog = builder.create();

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing())
                    welcomeDialog.show();
            }
        });
    }


    /**
     * Clearing the field lets a later createTesterWithProgress start from a fresh dialog.
     */
    private void dismissProgress() {
        DialogHelper.dismiss(progressDialog);
        progressDialog = null;
    }

    /**
     * Sends the hashed emails with the project and build ids, and verifyCallback decides the
     * outcome. Accounts of the app's own type are preferred, and every account is used only when
     * none of that type exist. No spinner is shown while this request is pending.
     */
    private void verifyTester() {
        List<String> emails = AccountUtils.listAccounts(this, "com.lanviza.app");
        if (emails.isEmpty())
            emails = AccountUtils.listAccounts(this, null);

        SessionConfig session = Bootstrap.getInstance().getSessionAsset();
        String apiEndpoint = session.getServerEndpoint();

        ApiClient httpClient = new ApiClient(apiEndpoint);
        RequestParams data = new RequestParams();

        // With no accounts at all, the hash list is an empty string and is still posted.
        String hashedEmails = hashEmails(emails);

        String buildId = String.valueOf(session.getBuildId());
        String projectId = String.valueOf(session.getProjectId());

        data.add("hashedEmails", hashedEmails);
        data.add("projectId", projectId);
        data.add("buildId", buildId);

        // The reply is handled by verifyCallback.
        httpClient.post(StringConstants.VERIFY_TESTER_PATH, data, verifyCallback);
    }

    /**
     * The token joins the previous tester id, project id, build id and secret with dashes. For
     * example, id 0, project 12, build 34 and secret s give "0-12-34-s". The tester id comes from
     * a static accessor, while the other three come from the session instance.
     */
    private void createTester(String testerEmail) {
        SessionConfig sessionConfig = Bootstrap.getInstance().getSessionAsset();

        ApiClient httpClient = new ApiClient(sessionConfig.getServerEndpoint());

        String previousTesterId = String.valueOf(SessionConfig.getTesterId());
        String projectId = String.valueOf(sessionConfig.getProjectId());
        String buildId = String.valueOf(sessionConfig.getBuildId());
        String secret = sessionConfig.getSecret();
        // Joined as described above, then posted with the chosen email.
        String token = previousTesterId + "-" + projectId + "-" + buildId + "-" + secret;

        RequestParams data = new RequestParams();
        data.add("email", testerEmail);
        data.add("token", token);
        httpClient.post(StringConstants.CREATE_TESTER_PATH, data, createCallback);
    }

    /**
     * Shows a non-cancelable indeterminate spinner before sending the request. createCallback
     * dismisses it on both success and failure.
     */
    private void createTesterWithProgress(String testerEmail) {
        progressDialog = new ProgressDialog(WelcomeActivity.this);
        progressDialog.setCancelable(false);
        progressDialog.setMax(0);
        progressDialog.setIcon(loadWelcomeIcon());
        progressDialog.setMessage("Please Wait..");
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setIndeterminate(true);
        // Skipped if the activity is already finishing, but the request is still sent.
        if (!isFinishing())
            progressDialog.show();

        createTester(testerEmail);
    }

    // Comma-separated MD5 hashes of the lower-cased emails
    private String hashEmails(List<String> emails) {
        // An empty list returns an empty string. For emails E1 and E2 the result is md5(lower(E1))
        // + "," + md5(lower(E2)). Lower-casing makes addresses that differ only in case hash the
        // same.
        String hashedEmails = "";
        if (emails.size() > 0) {
            StringBuilder hashedEmailsBuilder = new StringBuilder();
            hashedEmailsBuilder.append(md5Hex(emails.get(0).toLowerCase()));
            for (int i = 1; i < emails.size(); i++) {
                hashedEmailsBuilder.append(",");
                hashedEmailsBuilder.append(md5Hex(emails.get(i).toLowerCase()));
            }
            hashedEmails = hashedEmailsBuilder.toString();
        }
        return hashedEmails;
    }

    /**
     * Returns 32 lowercase hex digits. Each byte is masked to 0..255 and 0x100 is added, which
     * guarantees three hex digits, and the leading 1 is dropped. For example, 0x0A becomes 0x10A,
     * then "10a", then "0a"; and -1 becomes 0xFF, then 0x1FF, then "1ff", then "ff". Any failure
     * is logged and yields an empty string.
     */
    private static String md5Hex(String input) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] digest = md.digest(input.getBytes());
            StringBuffer buf = new StringBuffer();
            for (int i = 0; i < digest.length; i++) {
                String hex = Integer.toHexString(0x0100 + (digest[i] & 0x00FF)).substring(1);
                buf.append(hex);
            }
            return buf.toString();
        } catch (Throwable t) {
            Log.e(SDK_TAG, "md5 Exception " + t.getMessage());
            return "";
        }
    }

    /**
     * Tries each case in turn. Server verification, when enabled, overrides everything. Next come
     * an existing tester id, the anonymous option, then one account, no accounts, or several.
     */
    private void checkAccountsAndProceed() {

        SessionConfig sessionAsset = Bootstrap.getInstance().getSessionAsset();

        // From this place on, we always need to
        // check SessionAsset tester-id and proceed
        // to upload or start activity
        if (Bootstrap.getInstance().getOptions().isTesterVerificationEnabled()) {
            // Verification runs even when a tester id is already stored.
            verifyTester();
            return;
        }

        // A positive id means a tester was registered earlier, so no account is needed.
        if (SessionConfig.getTesterId() > 0) {
            uploadPendingEvents();
            return;
        }

        Log.v(SDK_TAG, anonymousBuildMessage);

        if (sessionAsset.hasOption(anonymousKey)) {
            uploadPendingEvents();
            return;
        }

        // Lists every account type, unlike verifyTester, which prefers the app's own type.
        final List<String> accounts = AccountUtils.listAccounts(this, null);

        // A single account registers a tester without asking the user.
        if (accounts.size() == 1) {
            // Create tester and upload
            Log.d(SDK_TAG, StringConstants.SINGLE_ACCOUNT_MESSAGE);
            // Shows the spinner and sends the registration request for that account.
            createTesterWithProgress(accounts.get(0));
            return;
        }

        // Proceeds with no tester and no prompt.
        if (accounts.size() == 0) {
            Log.d(SDK_TAG, "No accounts available on the device, continuing as an anonymous session");
            uploadPendingEvents();
            return;
        }

        // Several accounts: let the user pick one, or add a new account
        AlertDialog.Builder builder = DialogHelper.createBuilder(this);
        // Non-cancelable, so the user must pick an entry.
        builder.setTitle(StringConstants.SELECT_ACCOUNT_TITLE);
        builder.setCancelable(false);

        // The adapter lists the account names in order, so list positions match the accounts list
        // indexes.
        final ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.select_dialog_item);

        for (String account : accounts) {
            adapter.add(account);
        }

        // The add-account entry is offered only when some activity can handle the settings intent.
        // It is appended last, so its position equals accounts.size().
        List<ResolveInfo> resolveInfos = Bootstrap.getInstance().resolveIntentActivities(this, new Intent(Settings.ACTION_ADD_ACCOUNT));
        if (resolveInfos.size() > 0) {
            adapter.add(StringConstants.ADD_ACCOUNT_LABEL);
        }

        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // With three accounts, positions 0 to 2 register that account and position 3 opens
                // settings. That path does not continue the flow here; the next onResume restarts
                // it.
                if (i >= accounts.size()) {
                    openAddAccountSettings();
                    DialogHelper.dismiss(dialogInterface);
                    return;
                }
                String email = adapter.getItem(i);
                Log.v(SDK_TAG, "You have selected email " + email);
                createTesterWithProgress(email);
                DialogHelper.dismiss(dialogInterface);
            }
        });

        // Skipped while finishing, which leaves the activity without a dialog.
        if (!isFinishing())
            builder.show();
    }

    /**
     * commit writes synchronously, so the flag is stored before yesListener continues the flow.
     */
    private void markTosAccepted() {
        SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(StringConstants.TOS_ACCEPTED_KEY, true);
        editor.commit();
    }

    /**
     * Opens the system add-account screen; this activity stays underneath and resumes afterwards.
     */
    private void openAddAccountSettings() {
        Intent intent = new Intent(Settings.ACTION_ADD_ACCOUNT);
        startActivity(intent);
    }

    /**
     * Screens at DENSITY_HIGH or above get the larger icon. The Base64 PNG is decoded again on
     * every call, with no caching.
     */
    private Drawable loadWelcomeIcon() {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        String str = (metrics.densityDpi >= DisplayMetrics.DENSITY_HIGH) ? highDensityIconPng : lowDensityIconPng;
        final byte[] image = Base64.decode(str, Base64.DEFAULT);
        final ByteArrayInputStream stream = new ByteArrayInputStream(image);
        final BitmapDrawable png = new BitmapDrawable(getResources(), stream);
        return png;
    }

    /**
     * Cancelable, unlike the other dialogs, but cancelling is routed to cancelListener and ends
     * the process.
     */
    private void showWelcomeDialog() {

        Log.v(SDK_TAG, "Showing welcome dialog");

        AlertDialog.Builder builder = DialogHelper.createBuilder(this);

        builder.setIcon(loadWelcomeIcon());
        builder.setMessage(welcomeMessage);
        builder.setTitle(noticeTitle);
        builder.setPositiveButton("Yes", yesListener);
        builder.setNegativeButton("No", noListener);
        builder.setCancelable(true);
        builder.setOnCancelListener(cancelListener);
        AlertDialog dialog = builder.create();

        if (!isFinishing())
            dialog.show();
    }

    /**
     * A leading dot gets the package name prepended: ".Main" in package pkg becomes "pkg.Main".
     * Otherwise the name is tried as given, then retried as package + "." + name, so "ui.Main"
     * becomes "pkg.ui.Main". The name is recorded in Bootstrap before each attempt, so the stored
     * value matches the last attempt. A second failure propagates to launchMainActivity.
     */
    private Class loadActivityClass(String className) throws ClassNotFoundException {

        if (className.startsWith(".")) {
            Log.v(SDK_TAG, "Prefixing activity name with " + getPackageName());
            className = getPackageName() + className;
        }

        Bootstrap.getInstance().setMainActivity(className);

        try {
            return Class.forName(className);
        } catch (ClassNotFoundException ignored) {
            Log.v(SDK_TAG, "Can't load " + className + ", trying to prefix with " + getPackageName());
            Bootstrap.getInstance().setMainActivity(getPackageName() + "." + className);
            return Class.forName(getPackageName() + "." + className);
        }
    }

    /**
     * finish only marks the activity for closing, so the launch below still runs. Any failure,
     * including missing metadata, a null class name or an unknown class, is caught and ends the
     * process with status 1.
     */
    private void launchMainActivity() {
        try {
            finish();

            PackageManager packageManager = getPackageManager();
            ComponentName componentName = getComponentName();
            ActivityInfo activityInfo = packageManager.getActivityInfo(componentName, PackageManager.GET_META_DATA | PackageManager.GET_ACTIVITIES);
            Bundle metaData = activityInfo.metaData;
            // A missing metadata bundle or key makes later calls throw NullPointerException, which
            // the catch below handles.
            String className = metaData.getString("com.lanviza.sdk.mainActivity");
            Log.v(SDK_TAG, "Switching to " + className);
            Class clazz = loadActivityClass(className);
            // Copying the incoming intent keeps its action, categories and extras; only the target
            // class changes.
            Intent intent = new Intent(getIntent());
            intent.setClass(WelcomeActivity.this, clazz);
            startActivity(intent);
            // Disables the transition animation, so the switch from this activity shows no visible
            // change.
            overridePendingTransition(0, 0);
        } catch (Exception e) {
            Log.e(SDK_TAG, StringConstants.LAUNCH_FAILED_MESSAGE, e);
            // Exits with a non-zero status, since the host app cannot be started.
            System.exit(1);
        }
    }

}
