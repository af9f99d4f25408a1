package cn.jiguang.commons.config;

public abstract class SdkConstants {
    public static final String DIGEST_MD5 = "MD5";
    public static final String DIGEST_SHA1 = "SHA1";
    public static final String DIGEST_SHA256 = "SHA256";

    // Services of this library that an app embedding it declares in its manifest.
    public static final String PRIMARY_SERVICE_CLASS = "cn.jiguang.commons.service.CollectService";
    public static final String SECONDARY_SERVICE_CLASS = "cn.jiguang.commons.service.ReportService";
    public static final String TERTIARY_SERVICE_CLASS = "cn.jiguang.commons.service.KeepService";
}
