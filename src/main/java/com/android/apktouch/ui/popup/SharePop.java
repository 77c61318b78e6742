/*
 * Builds a full-width popup that shows a QR code for a fixed download link, with the launcher icon
 * drawn into its centre, plus four share icons and a notice text whose middle part is a tappable
 * link. The constructor prepares the UMWeb share payload, hands it to a UMengShare and inflates
 * the layout. Both setAttribute and initView must then run before the popup is shown: setAttribute
 * attaches that layout as content, and initView finds the child views, renders the code and wires
 * the clicks. Each icon click passes one SHARE_MEDIA target to the same UMengShare, which sends
 * that one web link.
 */
package com.android.apktouch.ui.popup;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.android.apktouch.R;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.media.UMWeb;

import java.util.Hashtable;

@SuppressLint("InflateParams")
public class SharePop extends PopupWindow implements View.OnClickListener{
    private Activity activity;
    /**
     * Fully opaque black in ARGB, used for dark QR modules.
     */
    private final static int BLACK = 0xFF000000;
    /**
     * Half the side of the centre logo square in pixels; zoomBitmap scales the logo to 2 * 40 = 80
     * px square.
     */
    private final static  int IMAGE_HALFWIDTH = 40;//宽度值，影响中间图片大小

    private View vPopWindow;

    private ImageView qrCodeImg; //二维码图片
    private ImageView qqShareImg;
    private ImageView qzoneShareImg;
    private ImageView wechatShareImg;
    private ImageView wxCircleImg;
    private TextView tvNotice;
    private SpannableString noticeText  = null;
    private UMengShare uMengShare;

    public SharePop(Activity activity) {
        super(activity);
        this.activity = activity;
        // The payload is built once here, with the app name as title and the launcher icon as
        // thumbnail.
        UMWeb web = new UMWeb("http://appstore.example/rj/11114.wml");
        web.setTitle(activity.getResources().getString(R.string.app_name));//标题
        web.setThumb(new UMImage(activity.getApplicationContext(), R.drawable.ic_launcher));  //缩略图
        // UMengShare keeps this payload attached for every later share click.
        uMengShare = new UMengShare(activity,web);
        // With a null root the inflated view gets no parent layout params, and attachToRoot is
        // ignored.
        vPopWindow = LayoutInflater.from(activity).inflate(R.layout.setting_share_pop, null, true);
    }

    public void setAttribute(){
        this.setContentView(vPopWindow);//设置View
        this.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);//宽
        this.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);//高
        // Focusable lets the popup take key input such as the back key.
        this.setFocusable(true);//可以获得焦点

    }

    public void initView(){

        qrCodeImg = (ImageView) vPopWindow.findViewById(R.id.img_qrcode);
        try {
            // Encodes the same link as the share payload at 1000 x 1000; the cast requires
            // ic_launcher to be a BitmapDrawable, or a ClassCastException is thrown.
            qrCodeImg.setImageBitmap(createQRCode("http://appstore.example/rj/11114.wml",((BitmapDrawable)activity.getResources().getDrawable(R.drawable.ic_launcher)).getBitmap(), 1000));
        } catch (WriterException e) {
            e.printStackTrace();
        }

        qqShareImg = (ImageView) vPopWindow.findViewById(R.id.img_share_qq);
        qzoneShareImg = (ImageView) vPopWindow.findViewById(R.id.img_share_qzone);
        wechatShareImg = (ImageView) vPopWindow.findViewById(R.id.img_share_wechat);
        wxCircleImg = (ImageView) vPopWindow.findViewById(R.id.img_share_wxcircle);
        qqShareImg.setOnClickListener(this);
        qzoneShareImg.setOnClickListener(this);
        wechatShareImg.setOnClickListener(this);
        wxCircleImg.setOnClickListener(this);
        tvNotice = (TextView) vPopWindow.findViewById(R.id.tv_notice);
        noticeText = new SpannableString(activity.getResources().getString(R.string.setting_share_notice));
        // Characters 7 (inclusive) to 17 (exclusive) of the notice string become the link, so the
        // string must have at least 17 characters or setSpan throws.
        noticeText.setSpan(new URLSpan("http://www.appstore.example"),7,17, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        tvNotice.setText(noticeText);
        // Without LinkMovementMethod the URLSpan would only be drawn, and taps would not open it.
        tvNotice.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * 根据转换代码生成二维码
     * @param pix 高度宽度一致即可（W=H）
     */
    public static Bitmap createQRCode(String content,Bitmap logoBm, int pix) throws WriterException {
        Bitmap returnBitmap;
        // The logo is stretched to an 80 x 80 square whatever its aspect ratio.
        Bitmap operationBm = zoomBitmap(logoBm,IMAGE_HALFWIDTH);
        Hashtable<EncodeHintType,Object> hints = new Hashtable<EncodeHintType,Object>();
        hints.put(EncodeHintType.CHARACTER_SET,"utf-8");//二维码编码格式utf-8
        // Quiet zone of one module around the code.
        hints.put(EncodeHintType.MARGIN,1);//二维码白边大小为1（数值为1至4）
        BitMatrix matrix = new MultiFormatWriter().encode(content,BarcodeFormat.QR_CODE,pix,pix,hints);
        int width = matrix.getWidth();
        int height = matrix.getHeight();
        // Centre of the code; the logo square is placed around it.
        int halfW = width/2;
        int halfH = height/2;
        int[] pixels = new int[width * height];
        for(int y=0;y<height;y++){
            for(int x=0;x<width;x++){
                // The bounds are strict, so with width 1000 and halfW 500 x runs 461..539 (79
                // columns) and maps to logo column 1..79, which stays inside the 80 px bitmap and
                // never uses column 0.
                if(x>halfW-IMAGE_HALFWIDTH && x<halfW+IMAGE_HALFWIDTH
                        && y>halfH-IMAGE_HALFWIDTH && y<halfH+IMAGE_HALFWIDTH){//该位置用于存放图片信息
                    //记录图片每个像素信息
                    pixels[y * width + x] = operationBm.getPixel(x - halfW + IMAGE_HALFWIDTH,y - halfH + IMAGE_HALFWIDTH);
                }else{
                    // Pixels not set stay 0, which is fully transparent in ARGB_8888, so light
                    // modules show whatever lies behind the ImageView.
                    if(matrix.get(x, y)){
                        pixels[y*width+x] = BLACK;//选择设置自己的二维码前景色
                    }
                }
            }
        }
        returnBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // Stride equals width because the rows are packed back to back in pixels.
        returnBitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return returnBitmap;
    }

    /**
     * Removes padding from the matrix by copying the enclosing rectangle
     * of the set bits into a new matrix with a border of the given thickness.
     *
     * @param matrix [BitMatrix]
     * @param thickness : desired thickness of padding
     * @return the new matrix
     */
    private static BitMatrix updateBit(BitMatrix matrix, int thickness) {
        int p = thickness * 2;
        // ZXing gives the set-bit bounds as {left, top, width, height}; for an all-clear matrix it
        // returns null and the next line throws.
        int[] rec = matrix.getEnclosingRectangle();
        int resWidth = rec[2] + p;
        int resHeight = rec[3] + p;
        BitMatrix resMatrix = new BitMatrix(resWidth, resHeight);
        resMatrix.clear();
        // Only the inner area is filled; the border of thickness cells stays clear. For example,
        // with thickness 2 and rec[0] 10, i = 2 reads source column 10.
        for (int i = thickness; i < resWidth - thickness; i++) {
            for (int j = thickness; j < resHeight - thickness; j++) {
                if (matrix.get(i - thickness + rec[0],j - thickness + rec[1])) {
                resMatrix.set(i, j);
            }
            }
        }
        return resMatrix;
    }
    public static Bitmap zoomBitmap(Bitmap bitmap,int w){
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        Matrix matrix = new Matrix();
        // Target side is 2w. For example, w 40 on a 160 x 120 logo gives scales 0.5 and 0.667,
        // producing an 80 x 80 result.
        float size = w * 2.0F;
        float scaleWidht = size / width;
        float scaleHeight = size / height;
        matrix.setScale(scaleWidht, scaleHeight);//缩放为边长 2*w 的正方形
        // Filtering is off, so the scaling uses nearest-neighbour sampling without smoothing.
        return Bitmap.createBitmap(bitmap,0,0,width,height, matrix, false);
    }

    @Override
    public void onClick(View v) {
        // Each of the four icons maps to one SHARE_MEDIA target; any other id does nothing.
        switch (v.getId()){
            case R.id.img_share_qq:
                uMengShare.shareClick(SHARE_MEDIA.QQ);
                break;
            case R.id.img_share_qzone:
                uMengShare.shareClick(SHARE_MEDIA.QZONE);
                break;
            case R.id.img_share_wechat:
                uMengShare.shareClick(SHARE_MEDIA.WEIXIN);
                break;
            case R.id.img_share_wxcircle:
                uMengShare.shareClick(SHARE_MEDIA.WEIXIN_CIRCLE);
                break;
        }
    }
}
