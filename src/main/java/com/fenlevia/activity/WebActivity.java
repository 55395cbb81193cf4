/*
 * Hosts a WebViewFragment that starts at the "initUrl" intent extra, and maps the page's bridge
 * actions to native work through the JsActionHandler built in createEventListener. Actions either
 * reply to the page through javascript: URLs, read and write strings in a private preferences
 * file, open other screens, or clear cookies. OPEN_QR and handleFileChooser both start activities
 * for result, and onActivityResult tells the two apart by request code. A scan result becomes a
 * new page. A picked or captured image becomes a Uri handed back through fileCallback.
 * capturedImageUri is set before the chooser starts and saved across recreation, so the camera
 * branch can find its file.
 */
package com.fenlevia.activity;

import app.files.FileHelper;
import app.common.bridge.JsActionHandler;
import app.common.files.AppPermissionListener;
import app.common.files.PushViewHelper;
import app.webview.WebViewFragment;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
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

import com.karumi.dexter.Dexter;
import com.fenlevia.MainActivity;
import com.fenlevia.R;

import org.json.JSONObject;

import java.io.File;
import java.io.IOException;

import kotlin.text.StringsKt;

public final class WebActivity extends AppCompatActivity {
    public final String TAG = "WebActivity";

    /**
     * onActivityResult branches on these codes: 90 marks results from QRActivity and 288 marks
     * results from the image chooser.
     */
    public final int qrRequestCode = 90;
    public final int imageRequestCode = 288;

    public final int getQrRequestCode() {
        return this.qrRequestCode;
    }

    /**
     * Where the camera is told to write its photo. onActivityResult falls back to it when the
     * returned Intent has no data string.
     */
    public Uri capturedImageUri;

    public final void setCapturedImageUri(Uri uri) {
        this.capturedImageUri = uri;
    }

    /**
     * The page's pending file-input callback. It is held from handleFileChooser until
     * onActivityResult answers it and sets it back to null.
     */
    public ValueCallback<Uri[]> fileCallback;

    public final void setFileCallback(ValueCallback<Uri[]> cb) {
        this.fileCallback = cb;
    }

    public WebViewFragment webViewFragment;

    /**
     * onCreate always replaces this with the initUrl extra, which then becomes the fragment's
     * initial URL.
     */
    public String url = "https://www.mobile-service.example/mobile/index.do";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.web_main);
        // Restores the camera target, so an image result that arrives after the activity was
        // recreated still points at the photo file.
        if (savedInstanceState != null) {
            this.capturedImageUri = savedInstanceState.getParcelable("capturedImageUri");
        }

        // Asks for phone and storage read/write permissions, and AppPermissionListener receives
        // the outcome. check() does not block, so the page loads without waiting for the answer.
        Dexter
                .withActivity(this)
                .withPermissions(
                        Manifest.permission.CALL_PHONE,
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                )
                .withListener(new AppPermissionListener())
                .check();

        String initUrl = getIntent().getStringExtra("initUrl");

        this.url = initUrl;

        Log.i(TAG, "onCreate WebActivity : " + this.url);

        initWebFragment();
    }

    // Keeps the camera's photo address while the camera app runs, should this screen be recreated
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("capturedImageUri", this.capturedImageUri);
    }

    /**
     * Creates the fragment, gives it the start URL, swaps it into R.id.mainLayout and attaches the
     * bridge handler.
     */
    public final void initWebFragment() {
        webViewFragment = new WebViewFragment();

        webViewFragment.initialUrl = this.url;

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.mainLayout, webViewFragment);
        // commit() schedules the transaction rather than running it at once, so the handler
        // assigned on the next line is in place before the fragment's lifecycle runs.
        ft.commit();

        webViewFragment.jsHandler = createEventListener();
    }

    // File Upload, etc ...
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i(TAG, "onActivityResult resultCode: " + resultCode + " / tResult: " + Activity.RESULT_OK +
                " requestCode: " + requestCode + " / tCode: " + imageRequestCode + " / data : " + (data !=  null ? data.toString() : null));

        // With a non-empty code, a page is opened. With no code, openMyQR "1" opens the read page
        // with empty type and code. Any other result does nothing.
        if (resultCode == Activity.RESULT_OK && requestCode == qrRequestCode) {
            String qrCode = data !=  null ? data.getStringExtra("qrcode") : null;
            String openMyQR = data !=  null ? data.getStringExtra("openMyQR") : null;
            String qType = data !=  null ? data.getStringExtra("qtype") : null;
            String targetUrl;
            boolean noQrCode = qrCode == null || qrCode.length() == 0;

            if (!noQrCode){
                Log.e(TAG, "qrCode: " + qrCode);
                SharedPreferences prefs = getApplicationContext().getSharedPreferences("OKTA_MOBILE", Context.MODE_PRIVATE);
                // An unset domain reads as an empty string. Rewritten codes then become relative
                // paths, and the in-app check below matches only targets that start with "/".
                String serviceDomain = prefs.getString("SERVICE_DOMAIN", "");

                // Codes that use the app's own scheme are rewritten onto the stored domain. For
                // example, type=A and code=7 become <domain>/mobile/readQr.do?type=A&code=7. A
                // missing parameter is joined in as the text null.
                if(StringsKt.startsWith(qrCode, "okta-mobile:", false)){
                    Uri uri = Uri.parse(qrCode);
                    String type = uri.getQueryParameter("type");
                    String code = uri.getQueryParameter("code");

                    qrCode = serviceDomain + "/mobile/readQr.do?type=" + type + "&code=" + code;
                }

                // qtype is added with & or ?, depending on whether the address already has a
                // query. For example, …/readQr.do?type=A&code=7 with qtype Q ends in &qtype=Q,
                // while …/page ends in ?qtype=Q.
                if(qrCode.contains("?")){
                    targetUrl = qrCode + "&qtype=" + qType;
                } else {
                    targetUrl = qrCode + "?qtype=" + qType;
                }

                // only the service's own pages get the app's bridge; other addresses open in the browser
                Intent intent = targetUrl.startsWith(serviceDomain + "/") ? new Intent(this, WebActivity.class) : new Intent(Intent.ACTION_VIEW, Uri.parse(targetUrl));
                intent.putExtra("initUrl", targetUrl);
                startActivity(intent);
            } else if("1".equals(openMyQR)) {
                SharedPreferences prefs = getApplicationContext().getSharedPreferences("OKTA_MOBILE", Context.MODE_PRIVATE);
                String serviceDomain = prefs.getString("SERVICE_DOMAIN", "");
                // The caller's qtype is still passed along, while type and code are left empty.
                targetUrl = serviceDomain + "/mobile/readQr.do?type=&code=&qtype=" + qType;

                Intent intent = new Intent(this, WebActivity.class);
                intent.putExtra("initUrl", targetUrl);
                startActivity(intent);
            }
        } else if (resultCode == Activity.RESULT_OK && requestCode == imageRequestCode) {
            Log.d(TAG,"onActivityResult IMG: " + (data != null ? data.getDataString() : null) + " / " + (data != null ? data.getData() : null) + " / " + (data != null ? data.getClipData() :null));

            Uri mCapturedImageURI;

            // When the Intent has no data string, the path stored before launch is used as the
            // image. Without that stored value the branch throws.
            if ((data != null ? data.getDataString() : null) == null) {
                Log.e(TAG,"Image url not found!!!");

                mCapturedImageURI = capturedImageUri;

                if(mCapturedImageURI == null)
                    throw null;
            } else {
                mCapturedImageURI = Uri.parse(data.getDataString());
            }

            // The file path is needed for EXIF reading and compressImage, while the bitmap itself
            // is decoded through the content resolver from the Uri.
            String path = FileHelper.INSTANCE.getPathFromUri(getApplicationContext(), mCapturedImageURI);

            try {
                File imageFile = new File(path);
                int degree = 0;

                try {
                    ExifInterface exif = new ExifInterface(imageFile.getAbsolutePath());
                    int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);

                    // Only the three rotation tags are mapped, so mirrored or undefined
                    // orientations keep degree 0.
                    if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                        degree = 90;
                    } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                        degree = 180;
                    } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                        degree = 270;
                    }
                } catch (IOException e) {
                    // unreadable EXIF data: treat as not rotated
                    degree = 0;
                }

                Bitmap bitmap;

                bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), mCapturedImageURI);

                Log.i(TAG, "rotate: " + degree + ", width: " + bitmap.getWidth() + ", height: " + bitmap.getHeight());

                // Landscape or EXIF-rotated images are rewritten by compressImage with the
                // measured size and angle, and the new file replaces the Uri sent to the page. For
                // example, a 4000x3000 photo tagged ROTATE_90 gets degree 90 and is rewritten. A
                // 3000x4000 photo with no tag is passed on unchanged.
                if(bitmap.getWidth() > bitmap.getHeight() || degree != 0) {
                    Log.i(TAG, "Need rotate");

                    if(path != null) {
                        String rotatePath = FileHelper.INSTANCE.compressImage(path, bitmap.getWidth(), bitmap.getHeight(), degree);
                        mCapturedImageURI = Uri.fromFile(new File(rotatePath));
                    } else throw null;
                }

                // Frees the pixel memory of the decoded bitmap. It is only used for measuring.
                bitmap.recycle();
            }  catch (Exception e) {
                e.printStackTrace();
            }

            String p = mCapturedImageURI.getPath();

            if (p == null)
                throw null;

            Log.i(TAG, "mCapturedImageURI: " + p);

            if (fileCallback != null) {
                if(fileCallback != null) {
                    // The page receives a one-element array. Clearing the field afterwards lets
                    // the next chooser request register a fresh callback.
                    fileCallback.onReceiveValue(new Uri[]{mCapturedImageURI});
                }

                fileCallback = null;
            }
        } else if (requestCode == imageRequestCode && fileCallback != null) {
            // chooser cancelled: the page's file input gets nothing, which frees it
            fileCallback.onReceiveValue(null);
            fileCallback = null;
        }
    }

    public final int getImageRequestCode()
    {
        return imageRequestCode;
    }

    public final Uri getCapturedImageUri()
    {
        return capturedImageUri;
    }

    public final String getTag()
    {
        return TAG;
    }

    public final WebViewFragment getWebViewFragment()
    {
        return webViewFragment;
    }

    /**
     * Builds the handler the fragment calls for each page action. Actions without arguments go to
     * handle, key/value storage to handleWithKeyValue, one-argument actions to handleWithValue,
     * and file inputs to handleFileChooser. Page replies go through runOnUiThread, so loadUrl runs
     * on the main thread whichever thread the call arrives on.
     */
    public final JsActionHandler createEventListener() {
       return new JsActionHandler() {
           @Override
           public void handle(JsActionHandler.JsAction eventType) {
               // The four query actions map to EventRunnable types 0 to 3 in this order.
               if(eventType == JsActionHandler.JsAction.IS_DEVICE){
                   runOnUiThread(new EventRunnable(0, WebActivity.this));
               } else if(eventType == JsActionHandler.JsAction.GET_PUSH_TOKEN){
                   runOnUiThread(new EventRunnable(1, WebActivity.this));
               }else if(eventType == JsActionHandler.JsAction.GET_VERSION){
                   runOnUiThread(new EventRunnable(2, WebActivity.this));
               }else if(eventType == JsActionHandler.JsAction.IS_EBIZ){
                   runOnUiThread(new EventRunnable(3, WebActivity.this));
               }else if(eventType == JsActionHandler.JsAction.POP_VIEW) {
                   // Each PUSH_VIEW stacks a new WebActivity, so finish() here goes back one page.
                   finish();
               }else if(eventType == JsActionHandler.JsAction.CLEAR_COOKIE) {
                   Context context = getApplicationContext();

                   // From API level 22, removeAllCookies is used and flush() writes the change to
                   // storage. Older levels wrap the removal calls in a CookieSyncManager session
                   // and sync at the end.
                   if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                       Log.d("DeviceUtil", "Using clearCookies code for API >=22");
                       CookieManager.getInstance().removeAllCookies(null);
                       CookieManager.getInstance().flush();
                   } else {
                       Log.d("DeviceUtil", "Using clearCookies code for API <22");
                       CookieSyncManager syncManager = CookieSyncManager.createInstance(context);
                       syncManager.startSync();
                       CookieManager cookieManager = CookieManager.getInstance();
                       cookieManager.removeAllCookie();
                       cookieManager.removeSessionCookie();
                       syncManager.stopSync();
                       syncManager.sync();
                   }
               } else if(eventType == JsActionHandler.JsAction.GO_HOME) {
                   Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                   // CLEAR_TASK together with NEW_TASK empties the task, so every stacked
                   // WebActivity is dropped and MainActivity becomes its only screen.
                   intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                   intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                   startActivity(intent);
               }
           }

           @Override
           public void handleWithKeyValue(JsActionHandler.JsAction eventType, String eventKey, String eventValue){
               // Writes to the same preferences file that LOAD_DATA, REMOVE_DATA and the
               // PUSH_TOKEN and SERVICE_DOMAIN lookups read. A page that saves SERVICE_DOMAIN
               // therefore changes where QR results are sent. commit() writes synchronously.
               if(eventType == JsActionHandler.JsAction.SAVE_DATA) {
                   Context context = getApplicationContext();
                   SharedPreferences prefs = context.getSharedPreferences("OKTA_MOBILE", Context.MODE_PRIVATE);
                   SharedPreferences.Editor editor = prefs.edit();

                   editor.putString(eventKey, eventValue);
                   editor.commit();
               }
           }

           @Override
           public void handleWithValue(JsActionHandler.JsAction eventType, String eventData) {
               // Requests the permissions again, then launches QRActivity without waiting for the
               // answer. eventData travels as the qtype extra, and onActivityResult reads qtype
               // back from the returned Intent.
               if(eventType == JsActionHandler.JsAction.OPEN_QR) {
                   WebActivity activity = WebActivity.this;

                   Dexter
                       .withActivity(activity)
                       .withPermissions(
                               Manifest.permission.CALL_PHONE,
                               Manifest.permission.READ_EXTERNAL_STORAGE,
                               Manifest.permission.WRITE_EXTERNAL_STORAGE
                       )
                       .withListener(new AppPermissionListener())
                       .check();

                   Log.i(getTag(), "Check permission!");

                   Intent intent = new Intent(activity, QRActivity.class);

                   intent.putExtra("qtype", eventData);
                   activity.startActivityForResult(intent, getQrRequestCode());
               } else if(eventType == JsActionHandler.JsAction.PUSH_VIEW) {
                   // eventData is a path appended to the domain that PushViewHelper resolves for
                   // it. The result opens in a new WebActivity stacked above this one.
                   String domain = PushViewHelper.helper.resolve(getApplicationContext(), eventData);
                   Intent intent = new Intent(WebActivity.this, WebActivity.class);

                   intent.putExtra("initUrl", domain + eventData);

                   startActivity(intent);
               } else if(eventType == JsActionHandler.JsAction.OPEN_URL) {
                   Context context = getApplicationContext();
                   // eventData is first tried as a package name, and an installed app with that
                   // name is launched. Otherwise it is opened as a URI. If starting that throws, a
                   // market details link built from the same text is started instead. NEW_TASK is
                   // needed because the application context, not the activity, starts these.
                   Intent intent = getApplicationContext().getPackageManager().getLaunchIntentForPackage(eventData);

                   if(intent != null) {
                       intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                   } else {
                       intent = new Intent(Intent.ACTION_VIEW);
                       String handle = "market://details?id=" + eventData;

                       try{
                           intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                           intent.setData(Uri.parse(eventData));

                           context.startActivity(intent);

                           return;
                       }catch (Exception e){
                           intent.setData(Uri.parse(handle));
                       }
                   }

                   context.startActivity(intent);
               }else if(eventType == JsActionHandler.JsAction.LOAD_DATA) {
                   Context context = getApplicationContext();
                   SharedPreferences prefs =  context.getSharedPreferences("OKTA_MOBILE", Context.MODE_PRIVATE);
                   // The value is read before posting and captured by the runnable. An absent key
                   // is sent as an empty string literal, escaped by JSONObject.quote.
                   String deviceData = prefs.getString(eventData, "");

                   WebActivity.this.runOnUiThread(new Runnable() {
                       @Override
                       public final void run() {
                           Context context = getApplicationContext();
                           SharedPreferences prefs =  context.getSharedPreferences("OKTA_MOBILE", Context.MODE_PRIVATE);
                           prefs.getString(eventData, "");

                          getWebViewFragment().loadUrl("javascript:window.oktaMobile.setDeviceData(" + JSONObject.quote(deviceData) + ");");
                       }
                   });
               }else if(eventType == JsActionHandler.JsAction.REMOVE_DATA) {
                   Context context = getApplicationContext();
                   SharedPreferences prefs =  context.getSharedPreferences("OKTA_MOBILE", Context.MODE_PRIVATE);
                   SharedPreferences.Editor editor = prefs.edit();

                   // Removing an absent key leaves the file unchanged. commit() writes
                   // synchronously.
                   editor.remove(eventData);
                   editor.commit();
               }
           }

           @Override
           public void handleFileChooser(JsActionHandler.JsAction eventType, ValueCallback<Uri[]> uploadMsg, WebChromeClient.FileChooserParams fileChooserParams) {
               // The callback is stored first, so onActivityResult can answer it on success and on
               // cancel.
               WebActivity.this.setFileCallback(uploadMsg);
               Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
               File externalDataDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);

               String mCapturedImagePath = externalDataDir.getAbsolutePath() + File.separator + "browser-photos";

               externalDataDir = new File(mCapturedImagePath);

               externalDataDir.mkdirs();

               // The photo path is DCIM/browser-photos/<millis>.jpg. mkdirs above creates the
               // folder when it is missing, and the timestamp gives each capture a new name.
               mCapturedImagePath = externalDataDir.getAbsolutePath() + File.separator + System.currentTimeMillis() + ".jpg";
               File photoFile = new File(mCapturedImagePath);

               // Stored on the activity, and saved by onSaveInstanceState, because
               // onActivityResult falls back to it when the result has no data string.
               WebActivity.this.setCapturedImageUri(Uri.fromFile(photoFile));

               takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, WebActivity.this.getCapturedImageUri());

               Intent contentSelectionIntent = new Intent(Intent.ACTION_PICK);

               contentSelectionIntent.setType("image/*");

               Intent chooserIntent = Intent.createChooser(contentSelectionIntent, "이미지 선택");

               chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{takePictureIntent});

               WebActivity.this.startActivityForResult(chooserIntent, WebActivity.this.getImageRequestCode());
           }
       };
    }
}
