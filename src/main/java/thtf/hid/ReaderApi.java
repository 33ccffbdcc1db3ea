/*
 * Wraps the native hidjni library for a USB HID card reader, calling it through the PRO and PKI
 * card paths. Each public wrapper calls one native method and stores its string reply in the
 * shared rstr field. It checks that reply against "0" or "-1" and turns any failure into false or
 * a fallback string instead of throwing. Excute also copies a reply into an APDUSTLV object.
 */
package thtf.hid;

import android.app.Activity;

import com.welrarix.apdu.APDUSTLV;
import com.welrarix.apdu.GlobalMethod;

/**
 * <p>Title: HID读卡器</p>
 * <p>Description: 通过USB HID接口操作卡片</p>
 */

public class ReaderApi extends Activity {

    public ReaderApi() {
        // The static block loads the same library first; the JVM ignores a repeated loadLibrary
        // call with the same name in one class loader.
        System.loadLibrary("hidjni");
    }

    static {
        System.loadLibrary("hidjni"); // 加载动态库
        System.out.println("加载动态库成功");
    }

    /**
     * 打开读卡器
     */
    public native String openReader();
    /**
     * 卡片复位（PRO）
     */
    public native String cardResetPRO();
    /**
     * 卡片复位（PKI）
     */
    public native String cardResetPKI();
    /**
     * 执行APDU（PRO）
     */
    public native String cardAPDUPRO(String src);
    /**
     * 执行APDU（PKI）
     */
    public native String cardAPDUPKI(String src);
    /**
     * 关闭读卡器
     */
    public native String closeReader();
    /**
     * 获取读卡器版本
     */
    public native String getReaderVersion();

    /*返回的结果*/
    private String rstr = "";

    /**
     * 打开读卡器并复位卡片（PRO）
     * 返回true=成功
     */
    public boolean OpenCard() {
        boolean status = false;
        try {
            this.rstr = this.openReader(); //打开读卡器
            // Opening succeeds only on an exact "0" reply; any other string counts as failure.
            if (!this.rstr.equals("0")) {
                System.out.println("卡打开失败");
                // The empty catch swallows this, and any exception such as a null reply, so status
                // stays false.
                throw new Exception();
            }
            this.rstr = this.cardResetPRO();
            // Reset fails only on "-1", so any other reply passes.
            if (this.rstr.equals("-1")) { //卡复位
                System.out.println("卡复位(PRO)失败");
                throw new Exception();
            }
            status = true;
        } catch (Exception e) {
        }
        return status;
    }

    /**
     * 执行APDU指令
     * 参数 执行的APDU指令，应答写回该参数
     * 返回true=执行成功
     */
    public boolean Excute(APDUSTLV st) {
        boolean status = false;
        try {
            String apdu = st.getApdu();
            this.rstr = this.cardAPDUPRO(apdu); //执行APDU指令
            if (this.rstr.equals("-1")) {
                System.out.println("APDU(PRO)失败");
                throw new Exception();
            }
            /*返回*/
            byte[] bt_responce_data = GlobalMethod.hexStringToByte(this.rstr);
            // When getApduS() is 0, only the reply's status word, its last two bytes, is kept.
            if (st.getApduS() == 0) {
                st.setRespLen(Integer.toHexString(2));
                // For a 4-byte reply the hex has 8 characters, and substring(4) keeps the last 4,
                // i.e. 2 bytes. A reply under 2 bytes gives a negative index and throws, so the
                // method returns false.
                st.setResp(GlobalMethod.byte2hex(bt_responce_data, bt_responce_data.length).substring(2 * bt_responce_data.length - 4));
            } else {
                String responcestr = GlobalMethod.byte2hex(bt_responce_data, bt_responce_data.length);
                // The length is written in hex, so an 18-byte reply gives "12".
                st.setRespLen(Integer.toHexString(bt_responce_data.length));
                st.setResp(responcestr);

            }
            status = true;
        } catch (Exception e) {
        }
        return status;
    }

    /**
     * 关闭读卡器
     */
    public boolean CloseCard() {
        boolean falg = false;
        try {
            this.rstr = this.closeReader();
            // Closing requires an exact "0", like opening.
            if (!this.rstr.equals("0")) {
                throw new Exception();
            }
            falg = true;
        } catch (Exception e) {
        }
        return falg;
    }

    /**
     * 获取读卡器版本号字符表示
     */
    public String GetVersion() {
        // This text is returned when the native call reports "-1" or throws.
        String version = "读卡异常";
        try {
            this.rstr = this.getReaderVersion();
            if (this.rstr.equals("-1")) {
                System.out.println("读版本失败");
                throw new Exception();
            }
            version = this.rstr;
        } catch (Exception e) {
        }
        return version;
    }

}
