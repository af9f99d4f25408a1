package cn.jiguang.commons.appinfo;

import cn.jiguang.commons.constants.CommonConstants;
import cn.jiguang.commons.log.Logger;

import java.lang.ref.WeakReference;
import java.security.MessageDigest;

public abstract class CertDigestUtils {

   // Per-thread digest instances, held weakly so they can be reclaimed
   private static final ThreadLocal<WeakReference<MessageDigest>> md5Cache = new ThreadLocal<WeakReference<MessageDigest>>() {
      protected WeakReference<MessageDigest> createRef() {
         try {
            return new WeakReference(MessageDigest.getInstance(CommonConstants.ALGORITHM_MD5));
         } catch (Exception e) {
            Logger.error("DigestUtils", "failed to init md5 digest: " + e.getMessage());
            return new WeakReference(null);
         }
      }

      @Override
      protected WeakReference<MessageDigest> initialValue() {
         return createRef();
      }
   };
   private static final ThreadLocal<WeakReference<MessageDigest>> sha1Cache = new ThreadLocal<WeakReference<MessageDigest>>() {
      protected WeakReference<MessageDigest> createRef() {
         try {
            return new WeakReference(MessageDigest.getInstance(CommonConstants.ALGORITHM_SHA1));
         } catch (Exception e) {
            Logger.error("DigestUtils", "failed to init sha1 digest: " + e.getMessage());
            return new WeakReference(null);
         }
      }

      @Override
      protected WeakReference<MessageDigest> initialValue() {
         return createRef();
      }
   };
   private static final ThreadLocal<WeakReference<MessageDigest>> sha256Cache = new ThreadLocal<WeakReference<MessageDigest>>() {
      protected WeakReference<MessageDigest> createRef() {
         try {
            return new WeakReference(MessageDigest.getInstance(CommonConstants.ALGORITHM_SHA256));
         } catch (Exception e) {
            Logger.error("DigestUtils", "failed to init sha256 digest: " + e.getMessage());
            return new WeakReference(null);
         }
      }

      @Override
      protected WeakReference<MessageDigest> initialValue() {
         return createRef();
      }
   };

   private static MessageDigest getDigest(String algorithm) {
      try {
         MessageDigest messageDigest = null;
         if (CommonConstants.ALGORITHM_MD5.equals(algorithm)) {
            WeakReference<MessageDigest> digestRef = md5Cache.get();
            MessageDigest digest = digestRef == null?null:digestRef.get();
            if(digest == null) {
               digest = MessageDigest.getInstance(CommonConstants.ALGORITHM_MD5);
               md5Cache.set(new WeakReference(digest));
            }

            messageDigest = digest;
         } else if (CommonConstants.ALGORITHM_SHA1.equals(algorithm)) {
            WeakReference<MessageDigest> digestRef = sha1Cache.get();
            MessageDigest digest = digestRef == null?null:digestRef.get();
            if(digest == null) {
               digest = MessageDigest.getInstance(CommonConstants.ALGORITHM_SHA1);
               sha1Cache.set(new WeakReference(digest));
            }

            messageDigest = digest;
         } else if (CommonConstants.ALGORITHM_SHA256.equals(algorithm)) {
            WeakReference<MessageDigest> digestRef = sha256Cache.get();
            MessageDigest digest = digestRef == null?null:digestRef.get();
            if(digest == null) {
               digest = MessageDigest.getInstance(CommonConstants.ALGORITHM_SHA256);
               sha256Cache.set(new WeakReference(digest));
            }

            messageDigest = digest;
         }

         if(messageDigest != null) {
            messageDigest.reset();
         }

         return messageDigest;
      } catch (Throwable e) {
         Logger.error("DigestUtils", "failed to get digest: " + e.getMessage());
         return null;
      }
   }

   public static byte[] md5(byte[] data) {
      if(data == null) {
         return null;
      } else {
         MessageDigest messageDigest = getDigest(CommonConstants.ALGORITHM_MD5);
         return messageDigest != null?messageDigest.digest(data):null;
      }
   }

   public static byte[] md5(String data) {
      if(data == null) {
         return null;
      } else {
         try {
            return md5(data.getBytes("UTF-8"));
         } catch (Exception e) {
            Logger.error("DigestUtils", "md5 encoding error: " + e.getMessage());
            return null;
         }
      }
   }

   public static String md5Hex(byte[] data) {
      byte[] digest = md5(data);
      return digest != null?toHexString(digest):"";
   }

   public static String md5Hex(String data) {
      byte[] digest = md5(data);
      return digest != null?toHexString(digest):"";
   }

   public static byte[] sha1(byte[] data) {
      if(data == null) {
         return null;
      } else {
         MessageDigest messageDigest = getDigest(CommonConstants.ALGORITHM_SHA1);
         return messageDigest != null?messageDigest.digest(data):null;
      }
   }

   public static String sha1Hex(byte[] data) {
      byte[] digest = sha1(data);
      return digest != null?toHexString(digest):"";
   }

   public static byte[] sha256(byte[] data) {
      if(data == null) {
         return null;
      } else {
         MessageDigest messageDigest = getDigest(CommonConstants.ALGORITHM_SHA256);
         return messageDigest != null?messageDigest.digest(data):null;
      }
   }

   public static String sha256Hex(byte[] data) {
      byte[] digest = sha256(data);
      return digest != null?toHexString(digest):"";
   }

   public static String toHexString(byte[] bytes) {
      return toHex(bytes, false, '\u0000');
   }

   public static String toHexString(byte[] bytes, char separator) {
      return toHex(bytes, true, separator);
   }

   // Hex-encodes the bytes; formatted selects upper case, a non-zero separator goes between bytes
   private static String toHex(byte[] bytes, boolean formatted, char separator) {
      if(bytes != null && bytes.length != 0) {
         boolean split = separator != 0;
         int len = split?bytes.length * 3 - 1:bytes.length * 2;
         StringBuilder sb = new StringBuilder(len);

         for(int i = 0; i < bytes.length; ++i) {
            int b = bytes[i] & 255;
            if(b < 16) {
               sb.append('0');
            }

            String str = Integer.toHexString(b);
            if(formatted) {
               str = str.toUpperCase();
            }

            sb.append(str);
            if(split && i < bytes.length - 1) {
               sb.append(separator);
            }
         }

         return sb.toString();
      } else {
         return "";
      }
   }
}
