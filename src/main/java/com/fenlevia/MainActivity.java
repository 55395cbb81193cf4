/*
 * Hosts the service's web pages in a WebView fragment and answers the page's bridge requests
 * through PageListener, with device data, stored values, cookie clearing, QR scans, image picks
 * and launches of other screens or apps. One shared preferences file carries the state that passes
 * between steps: the Firebase push token, the service domain, a pending push target, and key/value
 * pairs the page saves. In onCreate, the domain and any push target are stored and committed
 * before setupWebViewFragment runs, so the pending push is opened and cleared right after the
 * fragment is set up. handleFileChooser and onActivityResult share capturedImageUri and
 * filePathCallback, so the page's file input is answered once when the chooser returns. QR scans
 * come back through the same result method and open either an in-app WebActivity or an outside
 * viewer.
 */
package com.fenlevia;

import app.common.bridge.JsActionHandler;
import app.common.files.AppPermissionListener;
import app.files.FileHelper;
import app.common.files.PushViewHelper;
import app.webview.WebViewFragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.karumi.dexter.Dexter;
import com.fenlevia.activity.QRActivity;
import com.fenlevia.activity.WebActivity;

import java.io.File;
import java.io.IOException;

/**
 * 메인 액티비티
 */
public final class MainActivity extends AppCompatActivity {
    public final String logTag;
    /**
     * File URI the camera is told to write to, set in handleFileChooser. onActivityResult falls
     * back to it when the result carries no data string, and it is saved and restored across
     * recreation.
     */
    public Uri capturedImageUri;
    /**
     * Starts with the constructor's default, but onCreate replaces it with the service domain
     * before setupWebViewFragment reads it as the fragment's first URL.
     */
    public String serviceUrl;

    /**
     * Created in setupWebViewFragment; every reply to the page goes through its loadUrl, so bridge
     * calls made before setup would find it null.
     */
    public WebViewFragment webViewFragment;

    /**
     * Request codes 90 and 288 are how onActivityResult tells a QR scan from an image pick, so
     * they must stay distinct.
     */
    public final int qrRequestCode;
    public final int imageRequestCode;

    /**
     * Pending answer for the page's file input. It is set when the chooser opens, and
     * onActivityResult answers it exactly once and then clears it.
     */
    public ValueCallback<Uri[]> filePathCallback;

    public final WebViewFragment getWebViewFragment() {
        return this.webViewFragment;
    }

    public final String getLogTag() {
        return this.logTag;
    }

    public final Uri getCapturedImageUri() {
        return this.capturedImageUri;
    }

    public final void setCapturedImageUri(Uri capturedImageUri) {
        this.capturedImageUri = capturedImageUri;
    }

    public final int getQrRequestCode() {
        return this.qrRequestCode;
    }

    public final int getImageRequestCode() {
        return this.imageRequestCode;
    }

    public final void setFilePathCallback(ValueCallback<Uri[]> filePathCallback) {
        this.filePathCallback = filePathCallback;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_main);
        // The camera app may run long enough for this activity to be destroyed; without restoring
        // the URI here, a camera result with no data would find it null and throw.
        if (savedInstanceState != null) {
            this.capturedImageUri = savedInstanceState.getParcelable("capturedImageUri");
        }
        // Token fetch is asynchronous and tied to this activity. Until it succeeds, PUSH_TOKEN is
        // absent and GET_PUSH_TOKEN replies with an empty string.
        FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener(this, new OnSuccessListener<InstanceIdResult>() {
            @Override
            public void onSuccess(InstanceIdResult instanceIdResult) {
                String newToken = instanceIdResult.getToken();
                Log.i(MainActivity.this.getLogTag(), "newToken : " + newToken);
                SharedPreferences.Editor preferenceEditor = MainActivity.this.getApplicationContext().getSharedPreferences("OKTA_MOBILE", Context.MODE_PRIVATE).edit();
                preferenceEditor.putString("PUSH_TOKEN", newToken);
                preferenceEditor.commit();
            }
        });

        // Permission results go to AppPermissionListener; any exception is only logged so startup
        // still reaches the web view setup.
        try {
            Dexter.withActivity(this).withPermissions("android.permission.CALL_PHONE", "android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE").withListener(new AppPermissionListener()).check();
        } catch (Exception e) {
            Log.e(this.logTag, e.getLocalizedMessage());
        }

        // One editor gathers the domain and any push target, committed once below before
        // setupWebViewFragment, so handlePendingPush and later QR handling read the values written
        // here.
        SharedPreferences.Editor preferenceEditor = this.getApplicationContext().getSharedPreferences("OKTA_MOBILE", Context.MODE_PRIVATE).edit();
        String serviceDomain = "https://www.webservice.example";
        preferenceEditor.putString("SERVICE_DOMAIN", serviceDomain);
        this.serviceUrl = serviceDomain;
        Intent extrasIntent = this.getIntent();
        Intent typeIntent = this.getIntent();
        Log.d(this.logTag, "Extra: " + (extrasIntent != null ? extrasIntent.getExtras() : null) + ", type: " + (typeIntent != null ? typeIntent.getStringExtra("PUSH_TYPE") : null));
        Intent pushTypeIntent = this.getIntent();
        String receivedType = pushTypeIntent != null ? pushTypeIntent.getStringExtra("PUSH_TYPE") : null;
        Intent pushTypeDataIntent = this.getIntent();
        String receivedTypeData = pushTypeDataIntent != null ? pushTypeDataIntent.getStringExtra("PUSH_TYPE_DATA") : null;
        // A push target is stored only when PUSH_TYPE is non-empty. String.valueOf turns missing
        // PUSH_TYPE_DATA into the text "null".
        if (receivedType != null && receivedType.length() != 0) {
            preferenceEditor.putString("PUSH_TYPE", receivedType.toString());
            preferenceEditor.putString("PUSH_TYPE_DATA", String.valueOf(receivedTypeData));
            Log.d(this.logTag, "onActivity Push Type: " + receivedType + ", typeData: " + receivedTypeData);
        }

        preferenceEditor.commit();
        // Must follow the commit above, because setup ends by reading the pending push from
        // preferences.
        this.setupWebViewFragment();
    }

    // Keeps the camera's photo address while the camera app runs, should this screen be recreated
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("capturedImageUri", this.capturedImageUri);
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A push intent that reaches an already running activity is stored the same way as in
        // onCreate, then handled at once instead of waiting for a new onCreate.
        String pushType = intent != null ? intent.getStringExtra("PUSH_TYPE") : null;
        String pushTypeData = intent != null ? intent.getStringExtra("PUSH_TYPE_DATA") : null;
        if (pushType != null && pushType.length() != 0) {
            SharedPreferences.Editor preferenceEditor = this.getApplicationContext().getSharedPreferences("OKTA_MOBILE", Context.MODE_PRIVATE).edit();
            preferenceEditor.putString("PUSH_TYPE", pushType);
            // Putting a null value removes the key, so a push with no data is read back as an
            // empty string and handlePendingPush only logs it.
            preferenceEditor.putString("PUSH_TYPE_DATA", pushTypeData);
            preferenceEditor.commit();
            Log.d(this.logTag, "onNewIntent Push Type: " + pushType + ", typeData: " + pushTypeData);
            this.handlePendingPush();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i(this.logTag, new StringBuilder().append("onActivityResult resultCode: ").append(resultCode).append(" / tResult: ").append(Activity.RESULT_OK).append(" requestCode: ").append(requestCode).append(" / tCode: ").append(this.imageRequestCode).append(" / data : ").append(data != null ? data.toString() : null).toString());
        // Empty when onCreate has never stored a domain; the QR branch below builds URLs on this
        // value.
        String serviceDomain = this.getApplicationContext().getSharedPreferences("OKTA_MOBILE", Context.MODE_PRIVATE).getString("SERVICE_DOMAIN", "");
        if (resultCode == Activity.RESULT_OK && requestCode == this.qrRequestCode) {
            String qrCode = data != null ? data.getStringExtra("qrcode") : null;
            String openMyQr = data != null ? data.getStringExtra("openMyQR") : null;
            Intent webIntent;
            if (qrCode != null && qrCode.length() != 0) {
                Log.e(this.logTag, "qrCode: " + qrCode);
                // Codes in the app's own scheme are rewritten to a service page. Example: a
                // scanned code with type=A and code=123 becomes serviceDomain +
                // "/mobile/readQr.do?type=A&code=123".
                if (qrCode.startsWith("okta-mobile://")) {
                    Uri uri = Uri.parse(qrCode);
                    qrCode = serviceDomain + "/mobile/readQr.do?type=" + uri.getQueryParameter("type") + "&code=" + uri.getQueryParameter("code");
                }

                // only the service's own pages get the app's bridge; other addresses open in the browser
                webIntent = qrCode.startsWith(serviceDomain + "/") ? new Intent(this, WebActivity.class) : new Intent(Intent.ACTION_VIEW, Uri.parse(qrCode));
            } else {
                // With neither a scanned code nor an openMyQR value, the scan result is dropped
                // and nothing opens.
                if (openMyQr == null || openMyQr.length() == 0) {
                    return;
                }

                SharedPreferences preferences = this.getApplicationContext().getSharedPreferences("OKTA_MOBILE", Context.MODE_PRIVATE);
                qrCode = preferences.getString("SERVICE_DOMAIN", "") + "/mobile/namecard/myQr.do";
                webIntent = new Intent(this, WebActivity.class);
            }

            webIntent.putExtra("initUrl", qrCode);
            this.startActivity(webIntent);
        } else if (resultCode == Activity.RESULT_OK && requestCode == this.imageRequestCode) {
            Log.d(this.logTag, "onActivityResult IMG: " + (data != null ? data.getDataString() : null) + " / " + (data != null ? data.getData() : null) + " / " + (data != null ? data.getClipData() : null));
            Uri mCapturedImageURI;
            // A gallery pick returns its URI in the data string. A camera capture that was given
            // an output file usually returns none, so the URI chosen before launch is used, and a
            // missing one throws.
            if ((data != null ? data.getDataString() : null) == null) {
                Log.e(this.logTag, "Image url not found!!!");
                mCapturedImageURI = this.capturedImageUri;
                if (mCapturedImageURI == null) {
                    throw new NullPointerException();
                }
            } else {
                mCapturedImageURI = Uri.parse(data != null ? data.getDataString() : null);
            }

            // Converts the content or file URI into a filesystem path, needed by File and
            // ExifInterface below.
            String imagePath = FileHelper.INSTANCE.getPathFromUri(this.getApplicationContext(), mCapturedImageURI);

            try {
                File f = new File(imagePath);
                // Rotation angle from the EXIF orientation tag
                int targetAngle;
                try {
                    // A missing tag yields ORIENTATION_UNDEFINED, and an unreadable file is caught
                    // below; both map to angle 0.
                    int orientation = new ExifInterface(f.getAbsolutePath()).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
                    if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                        targetAngle = 180;
                    } else if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                        targetAngle = 90;
                    } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                        targetAngle = 270;
                    } else {
                        targetAngle = 0;
                    }
                } catch (IOException e) {
                    targetAngle = 0;
                }

                // The full image is decoded only to learn its width and height, then recycled on
                // both paths.
                Bitmap bitmap = MediaStore.Images.Media.getBitmap(this.getContentResolver(), mCapturedImageURI);
                Log.i(this.logTag, "rotate: " + String.valueOf(targetAngle) + ", width: " + bitmap.getWidth() + ", height: " + bitmap.getHeight());
                // Only a portrait or square image with no EXIF rotation keeps its original file.
                // Example: 3000x4000 at angle 0 is kept, while 4000x3000 at angle 0, or any image
                // at 90, is rewritten by compressImage and the URI is pointed at the new file.
                if (bitmap.getWidth() <= bitmap.getHeight() && targetAngle == 0) {
                    bitmap.recycle();
                } else {
                    Log.i(this.logTag, "Need rotate");
                    String rotatePath = FileHelper.INSTANCE.compressImage(imagePath, bitmap.getWidth(), bitmap.getHeight(), targetAngle);
                    mCapturedImageURI = Uri.fromFile(new File(rotatePath));
                    bitmap.recycle();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // A URI with no path part throws before anything is handed to the page.
            String path = mCapturedImageURI.getPath();
            if (path == null) {
                throw new NullPointerException();
            }

            Log.i(this.logTag, "mCapturedImageURI: " + path);
            // The callback is cleared after delivery so a later result cannot answer an input that
            // has already been answered.
            if (this.filePathCallback != null) {
                if (this.filePathCallback != null) {
                    this.filePathCallback.onReceiveValue(new Uri[]{mCapturedImageURI});
                }

                this.filePathCallback = null;
            }
        } else if (requestCode == this.imageRequestCode && this.filePathCallback != null) {
            // chooser cancelled: the page's file input gets nothing, which frees it
            this.filePathCallback.onReceiveValue(null);
            this.filePathCallback = null;
        }
    }

    /**
     * The transaction is committed asynchronously, so jsHandler is set before the fragment is
     * attached. The pending push is then opened in a WebActivity above this screen.
     */
    public final void setupWebViewFragment() {
        this.webViewFragment = new WebViewFragment();
        this.webViewFragment.initialUrl = this.serviceUrl;
        FragmentTransaction transaction = this.getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.mainLayout, this.webViewFragment);
        transaction.commit();
        this.webViewFragment.jsHandler = this.createEventListener();
        this.handlePendingPush();
    }

    // Opens a push target stored by onCreate/onNewIntent, then clears it
    public final void handlePendingPush() {
        // With no pending type it returns without touching preferences.
        SharedPreferences preferences = this.getApplicationContext().getSharedPreferences("OKTA_MOBILE", Context.MODE_PRIVATE);
        String pushType = preferences.getString("PUSH_TYPE", "");
        String typeData = this.getApplicationContext().getSharedPreferences("OKTA_MOBILE", Context.MODE_PRIVATE).getString("PUSH_TYPE_DATA", "");
        if (pushType == null || "".equals(pushType)) {
            return;
        }

        // Only a URL type with non-empty data opens a page; any other type is logged. In both
        // cases the keys are removed below, so the same push is not replayed on the next onCreate.
        if ("URL".equals(pushType) && typeData != null && !"".equals(typeData)) {
            Intent webIntent = new Intent(this, WebActivity.class);
            webIntent.putExtra("initUrl", typeData);
            this.startActivity(webIntent);
        } else {
            Log.e(this.logTag, "Push type: " + pushType + ", typeData: " + typeData);
        }

        SharedPreferences.Editor preferenceEditor = this.getApplicationContext().getSharedPreferences("OKTA_MOBILE", Context.MODE_PRIVATE).edit();
        preferenceEditor.remove("PUSH_TYPE");
        preferenceEditor.remove("PUSH_TYPE_DATA");
        preferenceEditor.commit();
    }

    /** Escapes a value for use inside a single-quoted JavaScript string. */
    private static String escapeForJs(String value) {
        return String.valueOf(value)
                .replace("\\", "\\\\")
                .replace("'", "\\'")
                .replace("\n", "\\n")
                .replace("\r", "\\r");
    }

    /**
     * Each call builds a new listener bound to this activity instance.
     */
    public final JsActionHandler createEventListener() {
        return new PageListener();
    }

    public final class PageListener implements JsActionHandler {
        public final MainActivity mainActivity = MainActivity.this;

            @Override
            public void handle(JsActionHandler.JsAction eventType) {
                if (eventType == JsActionHandler.JsAction.IS_DEVICE) {
                    MainActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            MainActivity.this.getWebViewFragment().loadUrl("javascript:window.oktaMobile.setIsDevice('true');");
                        }
                    });
                } else if (eventType == JsActionHandler.JsAction.GET_PUSH_TOKEN) {
                    MainActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            SharedPreferences preferences = MainActivity.this.getApplicationContext().getSharedPreferences("OKTA_MOBILE", Context.MODE_PRIVATE);
                            // Empty until the Firebase token callback in onCreate has stored a
                            // token.
                            String pushToken = preferences.getString("PUSH_TOKEN", "");
                            MainActivity.this.getWebViewFragment().loadUrl("javascript:window.oktaMobile.setPushToken('" + pushToken + "');");
                        }
                    });
                } else if (eventType == JsActionHandler.JsAction.GET_VERSION) {
                    MainActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Context context = MainActivity.this.getApplicationContext();
                            String version;
                            try {
                                // Reads this app's own versionName; if the package lookup fails,
                                // the page receives an empty string.
                                PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getApplicationInfo().packageName, 0);
                                version = packageInfo.versionName;
                            } catch (PackageManager.NameNotFoundException e) {
                                Log.e("DeviceUtil", e.getMessage());
                                version = "";
                            }

                            MainActivity.this.getWebViewFragment().loadUrl("javascript:window.oktaMobile.setVersion('" + version + "');");
                        }
                    });
                } else if (eventType == JsActionHandler.JsAction.IS_EBIZ) {
                    MainActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            MainActivity.this.getWebViewFragment().loadUrl("javascript:window.oktaMobile.setIsEbiz('true');");
                        }
                    });
                } else if (eventType == JsActionHandler.JsAction.CLEAR_COOKIE) {
                    // Runs on the calling thread. From API 22, cookies are removed asynchronously
                    // and flushed to storage; older releases go through CookieSyncManager to sync
                    // the removal.
                    Context applicationContext = MainActivity.this.getApplicationContext();
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                        Log.d("DeviceUtil", "Using clearCookies code for API >=22");
                        CookieManager.getInstance().removeAllCookies(null);
                        CookieManager.getInstance().flush();
                        return;
                    }

                    Log.d("DeviceUtil", "Using clearCookies code for API <22");
                    CookieSyncManager cookieSyncManager = CookieSyncManager.createInstance(applicationContext);
                    cookieSyncManager.startSync();
                    CookieManager cookieManager = CookieManager.getInstance();
                    cookieManager.removeAllCookie();
                    cookieManager.removeSessionCookie();
                    cookieSyncManager.stopSync();
                    cookieSyncManager.sync();
                } else if (eventType == JsActionHandler.JsAction.GO_HOME) {
                    // NEW_TASK with CLEAR_TASK drops every screen in the task, including any
                    // WebActivity pages, and starts a fresh MainActivity whose onCreate reloads
                    // the domain and the web view.
                    Intent intent = new Intent(MainActivity.this.getApplicationContext(), MainActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    MainActivity.this.startActivity(intent);
                }
            }

            @Override
            public void handleFileChooser(JsActionHandler.JsAction eventType, ValueCallback<Uri[]> uploadMsg, WebChromeClient.FileChooserParams fileChooserParams) {
                // The callback is stored first so that onActivityResult can answer it whatever the
                // user picks or cancels.
                MainActivity.this.setFilePathCallback(uploadMsg);
                Intent takePictureIntent = new Intent("android.media.action.IMAGE_CAPTURE");
                File externalDataDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
                // Photos go to DCIM/browser-photos/<current milliseconds>.jpg, and mkdirs creates
                // the folder when it is absent.
                String mMediaPath = externalDataDir.getAbsolutePath() + File.separator + "browser-photos";
                File mMediaStorage = new File(mMediaPath);
                mMediaStorage.mkdirs();
                String fileName = mMediaStorage.getAbsolutePath() + File.separator + System.currentTimeMillis() + ".jpg";
                MainActivity.this.setCapturedImageUri(Uri.fromFile(new File(fileName)));
                takePictureIntent.putExtra("output", MainActivity.this.getCapturedImageUri());
                Intent contentSelectionIntent = new Intent("android.intent.action.PICK");
                contentSelectionIntent.setType("image/*");
                // The chooser shows gallery apps for any image type, with the camera capture
                // offered as an extra initial choice. Both report back under the image request
                // code.
                Intent chooserIntent = Intent.createChooser(contentSelectionIntent, "이미지 선택");
                chooserIntent.putExtra("android.intent.extra.INITIAL_INTENTS", new Intent[]{takePictureIntent});
                MainActivity.this.startActivityForResult(chooserIntent, MainActivity.this.getImageRequestCode());
            }

            @Override
            public void handleWithValue(JsActionHandler.JsAction eventType, final String eventData) {
                if (eventType == JsActionHandler.JsAction.OPEN_QR) {
                    // Dexter's check runs asynchronously, so QRActivity starts without waiting for
                    // the user's answer.
                    Dexter.withActivity(MainActivity.this).withPermissions("android.permission.CALL_PHONE", "android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE").withListener(new AppPermissionListener()).check();
                    Log.i(MainActivity.this.getLogTag(), "Check permission!");
                    Intent intent = new Intent(MainActivity.this, QRActivity.class);
                    // The page's value travels as "qtype", and the scan comes back through the QR
                    // branch of onActivityResult.
                    intent.putExtra("qtype", eventData);
                    MainActivity.this.startActivityForResult(intent, MainActivity.this.getQrRequestCode());
                } else if (eventType == JsActionHandler.JsAction.PUSH_VIEW) {
                    // The helper supplies a prefix and the page's value is appended as is.
                    // Example: prefix P and value "/n/1" open P + "/n/1".
                    String pushUrl = PushViewHelper.helper.resolve(MainActivity.this.getApplicationContext(), eventData);
                    Intent intent = new Intent(MainActivity.this, WebActivity.class);
                    intent.putExtra("initUrl", pushUrl + eventData);
                    MainActivity.this.startActivity(intent);
                } else if (eventType == JsActionHandler.JsAction.OPEN_URL) {
                    // The value is first treated as a package name: an installed app is launched
                    // directly. Otherwise it is tried as a VIEW URI, and if that start throws, the
                    // value is sent to a market details page as a package id. NEW_TASK is needed
                    // because the application context starts these.
                    Intent mIntent = MainActivity.this.getApplicationContext().getPackageManager().getLaunchIntentForPackage(eventData);
                    if (mIntent != null) {
                        mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    } else {
                        mIntent = new Intent("android.intent.action.VIEW");

                        try {
                            mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            mIntent.setData(Uri.parse(eventData));
                            MainActivity.this.getApplicationContext().startActivity(mIntent);
                            return;
                        } catch (Exception e) {
                            mIntent.setData(Uri.parse("market://details?id=" + eventData));
                        }
                    }

                    MainActivity.this.getApplicationContext().startActivity(mIntent);
                } else if (eventType == JsActionHandler.JsAction.LOAD_DATA) {
                    SharedPreferences prefs = MainActivity.this.getApplicationContext().getSharedPreferences("OKTA_MOBILE", Context.MODE_PRIVATE);
                    // Reads the stored value for the page's key, with an empty string when the key
                    // is absent.
                    final String jsonData = prefs.getString(eventData, "");
                    MainActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            SharedPreferences preferences = MainActivity.this.getApplicationContext().getSharedPreferences("OKTA_MOBILE", Context.MODE_PRIVATE);
                            preferences.getString(eventData, "");
                            // Both values are escaped for single quotes, and the call is wrapped
                            // in try/catch so a page-side error goes to the console instead of
                            // breaking the loaded script.
                            MainActivity.this.getWebViewFragment().loadUrl("javascript:try{window.oktaMobile.setDeviceData('" + escapeForJs(jsonData) + "', '" + escapeForJs(eventData) + "');}catch(e){console.error(e);}");
                        }
                    });
                } else if (eventType == JsActionHandler.JsAction.REMOVE_DATA) {
                    // Removes the page's key, committing synchronously; an absent key leaves the
                    // file unchanged.
                    SharedPreferences.Editor editor = MainActivity.this.getApplicationContext().getSharedPreferences("OKTA_MOBILE", Context.MODE_PRIVATE).edit();
                    editor.remove(eventData);
                    editor.commit();
                }
            }

            @Override
            public void handleWithKeyValue(JsActionHandler.JsAction eventType, String eventKey, String eventValue) {
                // Page values share one preferences file with PUSH_TOKEN, SERVICE_DOMAIN and the
                // push keys, so the page and the app use one key space.
                if (eventType == JsActionHandler.JsAction.SAVE_DATA) {
                    SharedPreferences.Editor editor = MainActivity.this.getApplicationContext().getSharedPreferences("OKTA_MOBILE", Context.MODE_PRIVATE).edit();
                    editor.putString(eventKey, eventValue);
                    editor.commit();
                }
            }
    }

    /**
     * Sets the fixed log tag, the two request codes and the default URL, which onCreate replaces
     * before the web view loads.
     */
    public MainActivity() {
        this.logTag = "MainActivity";
        this.qrRequestCode = 90;
        this.imageRequestCode = 288;
        this.serviceUrl = "http://172.30.1.23:9999/mobile/index.do";
    }
}
