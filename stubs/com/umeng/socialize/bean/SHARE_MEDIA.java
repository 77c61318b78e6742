// Stand-in for the share service's platform list (only the platforms the app names).
package com.umeng.socialize.bean;

public enum SHARE_MEDIA {
    QQ, QZONE, WEIXIN, WEIXIN_CIRCLE, WEIXIN_FAVORITE, SINA, TENCENT, DINGTALK, EMAIL, SMS,
    FACEBOOK, TWITTER
}
