package jp.co.jalmevik.android.linelink;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Base64;
import android.util.Log;

import java.io.FileOutputStream;
import java.net.URI;
import java.net.URLDecoder;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;

public class LineLinkControler {

    private static final String LINE_PACKAGE_NAME = "jp.naver.line.android";

    /**
     * Created lazily under the class lock; later getInstance calls return it and ignore their
     * context argument.
     */
    private static LineLinkControler mControler = null;
    private Context mContext = null;
    /**
     * Temp file name set by uudecode from the image's first byte and read by sendImageToLine; null
     * until an image has been decoded.
     */
    private String mFile = null;

    /**
     * コンストラクタ
     * @param context コンテキスト
     */
    private LineLinkControler(final Context context) {
        mContext = context;
    }

    /**
     * インスタンス生成
     * @param context コンテキスト
     */
    public static synchronized LineLinkControler getInstance(final Context context){
        if (mControler == null) {
            mControler = new LineLinkControler(context);
        }
        return mControler;
    }

    /**
     * メッセージをLINEに送る
     * 
     * @param text 送信内容を含むURL
     * @throws Exception 
     */
    public void sendToLine(final String text) throws Exception {
        try {
            // LINEがインストールされているか
            if ( checkLineInstalled() == false ) {
                // マーケットにとばす
                gotoLineDownLoad();
            }

            // パース
            List<NameValuePair> params = URLEncodedUtils.parse(new URI(text), "UTF-8");   
            // Zero parameters, or more than one such as "?text=a&image=b", are rejected.
            if(params.size() != 1){
                throw new Exception("sendToLine URL string error");
            }
            NameValuePair param = params.get(0);
            String name = param.getName();

            // テキストを送る
            if(name.equals("text")){
                sendMssageToLine(param.getValue());
            }
            // 画像を送る
            else if(name.equals("image")){
                // The image value is cut from the raw string instead of taken from the parsed
                // pair, so it keeps its URL encoding, which uudecode removes. Only that exact
                // prefix is stripped.
                String str = text.replace("linepaste:///?image=", "");
                sendImageToLine(str);
            }

        } catch (Exception e) {
            Log.d("LineLinkControler", "sendToLine Exception" + e.getMessage());
            // Any failure, including URI syntax and decode errors, leaves here as a generic
            // Exception built from the original's toString.
            throw new Exception(e.toString());
        }
    }

    /**
     * LINE が インストールされているか
     * @return true：インストールされている、　false：インストールされていない
     */
    private boolean checkLineInstalled() {
        // LINE counts as installed unless the package manager throws NameNotFoundException for its
        // package.
        boolean flag = true;
        try {
            mContext.getPackageManager().getApplicationInfo(LINE_PACKAGE_NAME, 0);
        }
        catch (PackageManager.NameNotFoundException e) {
            Log.d("LineLinkControler", LINE_PACKAGE_NAME + "is not installed");
            flag = false;
        }
        return flag;
    }

    /**
     * マーケットに飛ばします
     */
    private void gotoLineDownLoad() {
           String android_market_url = "market://details?id=" + LINE_PACKAGE_NAME;

           Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(android_market_url));
           mContext.startActivity(intent);
    }

    /**
     * メッセージをLINEに送る
     * @param text 送信する文字列
     */
    private void sendMssageToLine(final String text) {
        // Uri.encode percent-encodes the text, so spaces and reserved characters stay inside one
        // path segment.
        String line_message = "line://msg/text/" + Uri.encode(text);        //メール本文等は後に続けて

        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(line_message));
        mContext.startActivity(intent);
    }

    /**
     * 画像をLINEに送る
     * @param image エンコードされた画像データ
     */
    private void sendImageToLine(String image) throws Exception {
        //デコード
        byte[] data = uudecode(image);
        // null means the decoding failed or the first byte matched none of the supported image
        // types.
        if(data == null){
            throw new Exception("data error");
            
        }

        try{
            // The path is built from mFile, which the uudecode call above has just set. The file
            // is written to the app's internal files directory.
            String uri = mContext.getFilesDir().getPath() + "/" + mFile ;

            //ファイル書き込み
            FileOutputStream fos = mContext.openFileOutput(mFile,Context.MODE_WORLD_READABLE);
            try {
                fos.write(data);
                fos.flush();
            } finally {
                fos.close();
            }

            //LineApp起動
            String line_message = "line://msg/image/" + uri;
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(line_message));
            mContext.startActivity(intent);    
        }
        catch(Exception e){
            Log.d("LineLinkControler", "sendImageToLine Exception" + e.getMessage());
            throw new Exception(e.toString());
        }
    }

    /**
     * URLデコードしてBase64デコードする
     * 
     * @param str 文字列
     * @return byte配列
     */
    private byte[] uudecode(String str){
        // Returns null on any failure instead of throwing. That includes an empty decode result,
        // where reading buf[0] throws and is caught.
        byte[] buf = null;
        try {
            String decoded_str = URLDecoder.decode(str,"UTF-8");

            buf = Base64.decode(decoded_str, Base64.DEFAULT);

            //png
            Log.d("LineLinkControler", "data[0] = " + buf[0]);
            // The first byte picks the extension, as the branch comments say; the decoded bytes
            // are returned unchanged.
            if(buf[0] == (byte)0x89){
                Log.d("LineLinkControler", "uudecode png");
                mFile = "line_temp.png";
            }
            //gif
            else if(buf[0] == (byte)0x47){
                Log.d("LineLinkControler", "uudecode gif");
                mFile = "line_temp.gif";
            }
            //jpeg
            else if(buf[0] == (byte)0xff){
                Log.d("LineLinkControler", "uudecode jpeg");
                mFile = "line_temp.jpeg";
            }
            //対応外の拡張子
            else{
                // An unsupported type returns null and leaves mFile at its previous value.
                buf = null;
            }
        } catch (Exception e) {
            buf = null;
            Log.d("LineLinkControler", "uudecode Exception" + e.getMessage());
        }
        return buf;
    }
}
