/*
 * Static helpers that convert between numbers, byte arrays and text: fixed-width hex and base-62
 * strings, pair-swapped digit strings with a 0x91 or 0x81 lead byte, and a one-byte 0x80 tag that
 * switches text between UTF-16BE and single-byte form. The methods share no state, and each call
 * works only on its arguments, apart from the clock reads in the date and random helpers.
 * bcdEncode and bcdDecode agree on the lead byte and the nibble order, and ucs2Encode and
 * ucs2Decode agree on the 0x80 tag. The string forms bcdEnc and halfByteEnc give the same digit
 * order as their byte-producing twins.
 */
package com.cylalix.tool;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;
import java.util.StringTokenizer;

public class Tool
{
    /**
     * Copies length bytes forward, one at a time, from src at srcBeginPos into dest at destPos. A
     * length of 0 or less writes nothing, and an index past either array end throws
     * ArrayIndexOutOfBoundsException.
     */
    public static final void BytesCopy(byte[] dest, byte[] src, int destPos, int srcBeginPos, int length)
    {
        int i = 0;
        while (i < length)
        {
            dest[destPos + i] = src[srcBeginPos + i];
            i++;
        }
    }

    /**
     * Gives exactly bscLen upper-case hex digits. Longer text keeps its rightmost digits and
     * shorter text gets leading zeros, so (255, 4) gives "00FF". A negative num starts as eight
     * two's-complement digits, so (-1, 4) gives "FFFF".
     */
    public static final String Int2HexStr(int num, int bscLen)
    {
        String str = Integer.toHexString(num).toUpperCase();
        int len = str.length();

        if (len > bscLen)
            str = str.substring(len - bscLen, len);
        else if (len != bscLen)
        {
            StringBuffer strBuffer = new StringBuffer(str);
            for (int i = 0; i < bscLen - len; i++)
                strBuffer.insert(0, '0');
            return (strBuffer.toString());
        }

        return (str);
    }

    /**
     * Same trimming and zero padding as Int2HexStr, except that a negative value starts from
     * sixteen hex digits.
     */
    public static final String Long2HexStr(long num, int bscLen)
    {
        String str = Long.toHexString(num).toUpperCase();
        int len = str.length();

        if (len > bscLen)
            str = str.substring(len - bscLen, len);
        else if (len != bscLen)
        {
            StringBuffer strBuffer = new StringBuffer(str);
            for (int i = 0; i < bscLen - len; i++)
                strBuffer.insert(0, '0');
            return (strBuffer.toString());
        }

        return (str);
    }

    /**
     * Keeps the text after the last '.', then the text after the first space in what remains. With
     * no space, indexOf gives -1 and the whole remainder is kept, so "class com.a.Foo" gives
     * "Foo".
     */
    public static final String analyseClassName(String string)
    {
        string = string.substring(string.lastIndexOf(".") + 1, string.length());
        return string.substring(string.indexOf(" ") + 1, string.length());
    }

    /**
     * Any lead byte other than 0x91 or 0x81 gives an empty string. A lead of 0x91 adds a leading
     * '+', and 0x81 adds nothing. Each later byte gives two lower-case hex digits, low nibble
     * first, so {0x91, 0x21, 0xF3} decodes to "+123".
     */
    public static final String bcdDecode(byte[] enc)  
    {
        if (enc == null || enc.length == 0)
            return "";
        if ((enc[0] != (byte) 0x91) && (enc[0] != (byte) 0x81))
        {
            return "";
        }

        StringBuffer strBuffer = new StringBuffer();
        char[] values = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};
        for (int i = 0; i < enc.length; i++)
        {
            if (i == 0)
            {
                if (enc[0] != (byte) 0x91)
                    continue;
                else
                {
                    strBuffer.append('+');
                    continue;
                }
            }

            char ch = values[enc[i] >> 4 & 0x0f];
            char cl = values[enc[i] & 0x0f];
            // The low nibble is written before the high one, which undoes the pair swap done by
            // bcdEncode.
            strBuffer.append(cl).append(ch);
        }

        // An odd digit count leaves an 'f' filler in the last high nibble, and it is removed here.
        if (strBuffer.length() > 0 && strBuffer.charAt(strBuffer.length() - 1) == 'f')
        {
            strBuffer.deleteCharAt(strBuffer.length() - 1);
        }

        return strBuffer.toString();
    }

    /**
     * Accepts exactly 16 characters, swaps each adjacent pair and drops the first character. This
     * reverses bcdEncodeImsi: "1932547698103254" becomes "9123456789012345" and then
     * "123456789012345".
     */
    public static final String bcdDecodeImsi(String instr)
    {
        if (instr == null || instr.length() != 16)
            return "";

        StringBuffer str = new StringBuffer(instr);
        for (int i = 0; i < str.length() - 1; i += 2)
        {
            char ch = str.charAt(i);
            str.setCharAt(i, str.charAt(i + 1));
            str.setCharAt(i + 1, ch);
        }

        str.deleteCharAt(0);
        return str.toString();
    }

    /**
     * Uses the same prefixing and padding as bcdEncode, but returns the swapped characters as text
     * instead of packed bytes. For example, "+123" becomes "19123F" and then "9121F3".
     */
    public static final String bcdEnc(String string)
    {
        if (string == null || string.length() == 0)
            return null;

        StringBuffer str = new StringBuffer(string);
        if (str.charAt(0) == '+')
        {
            str.deleteCharAt(0);
            str.insert(0, "19");
        }
        else if (str.length() >= 2 && str.substring(0, 2).equalsIgnoreCase("00"))
        {
            str.delete(0, 2);
            str.insert(0, "19");
        }
        else
            str.insert(0, "18");

        if ((str.length() & 0x01) != 0)
            str.append('F');

        string = new String(str);

        String bcd_string = "";
        // Emits the second character of each pair before the first, matching the nibble order that
        // bcdEncode packs.
        for (int i = 0; i < string.length(); i += 2)
        {
            bcd_string += string.substring(i + 1, i + 2);
            bcd_string += string.substring(i, i + 1);
        }

        return bcd_string;
    }

    /**
     * Packs the prefixed string two characters per byte, with the second character of each pair in
     * the high nibble. A digit maps to 0-9, and any other character is read as c - 'A' + 10.
     */
    public static final byte[] bcdEncode(String string)  
    {
        if (string == null || string.length() == 0)
            return null;

        StringBuffer str = new StringBuffer(string);
        // A leading '+' or a leading "00" is replaced by "19", and anything else gets "18". After
        // the pair swap these become the 0x91 and 0x81 lead bytes that bcdDecode accepts.
        if (str.charAt(0) == '+')
        {
            str.deleteCharAt(0);
            str.insert(0, "19");
        }
        else if (str.length() >= 2 && str.substring(0, 2).equalsIgnoreCase("00"))
        {
            str.delete(0, 2);
            str.insert(0, "19");
        }
        else
            str.insert(0, "18");

        // An odd length gets an 'F' so that every byte has two nibbles, for example "19123"
        // becomes "19123F".
        if ((str.length() & 0x01) != 0)
            str.append('F');

        byte[] encString = new byte[str.length() / 2];
        for (int i = 0; i < str.length(); i += 2)
        {
            byte l = 0x0f;
            byte h = 0x00;
            if (Character.isDigit(str.charAt(i + 1)))
                h = (byte) (str.charAt(i + 1) - '0');
            else
                h = (byte) (str.charAt(i + 1) - 'A' + 10);

            if (Character.isDigit(str.charAt(i)))
                l = (byte) (str.charAt(i) - '0');
            else
                l = (byte) (str.charAt(i) - 'A' + 10);

            // A nibble of 8 or more shifts into bit 7 and makes the byte negative, but the bit
            // pattern still holds. For example, 9 << 4 casts to -112, and adding l = 1 gives -111,
            // which is 0x91.
            h = (byte) (h << 0x04);
            byte val = (byte) (h + l);
            encString[i / 2] = val;
        }

        return encString;
    }

    /**
     * Accepts exactly 15 characters and prepends '9' to make 16. It then swaps each pair, so
     * "123456789012345" becomes "1932547698103254".
     */
    public static final String bcdEncodeImsi(String instr)
    {
        if (instr == null || instr.length() != 15)
            return "";
        instr = "9" + instr;
        StringBuffer str = new StringBuffer(instr);
        for (int i = 0; i < str.length() - 1; i += 2)
        {
            char ch = str.charAt(i);
            str.setCharAt(i, str.charAt(i + 1));
            str.setCharAt(i + 1, ch);
        }

        return str.toString();
    }

    /**
     * Writes each byte as two upper-case hex digits joined by ':', with no trailing separator, so
     * {0x0A, 0xFF} gives "0A:FF".
     */
    public static final String byte2hex(byte[] b)
    {
        String hs = "";
        String stmp = "";
        for (int n = 0; n < b.length; n++)
        {
            stmp = (java.lang.Integer.toHexString(b[n] & 0XFF));
            if (stmp.length() == 1) hs = hs + "0" + stmp;
            else hs = hs + stmp;
            if (n < b.length - 1) hs = hs + ":";
        }
        return hs.toUpperCase();
    }

    /**
     * Reads index[start..end] inclusive as a big-endian unsigned value, so {0x01, 0x02} over 0..1
     * gives 258. With more than four bytes, the earlier ones are shifted out and only the last
     * four remain.
     */
    public static final int byteToInt(byte[] index, int start, int end)
    {
        int value = 0;
        for (int i = start; i <= end; i++)
        {
            // Masking with 0xff stops sign extension, so a byte 0xFF adds 255 rather than -1.
            value = ((value << 8) & 0xffffff00) | (0x000000ff & index[i]);
        }
        return value;
    }

    /**
     * A one-byte array gives that byte as 0..255. Otherwise the first two bytes form a big-endian
     * value, so {0x80, 0x01} gives 32769, which the short cast turns into -32767. An empty array
     * throws.
     */
    public static final short bytesToShort(byte[] b)
    {
        if (b.length < 2)
            return (short) (b[0] >= 0 ? b[0] : b[0] + 256);
        else
        {
            int high = b[0] >= 0 ? b[0] : b[0] + 256;
            return (short) ((high << 8) + (b[1] >= 0 ? b[1] : b[1] + 256));
        }
    }

    /**
     * Left-pads the decimal form with zeros up to base characters, with the minus sign counted in
     * the length and kept in front. For example, (-5, 4) gives "-005".
     */
    public static final String convertInt2String(int number, int base)
    {
        String value = String.valueOf(number);
        String crtPart = "";
        int len = value.length();
        int buchang = base - len;
        while (buchang > 0)
        {
            crtPart += "0";
            buchang--;
        }
        if (number >= 0)
            return (crtPart + value);
        else
        {
            value = value.substring(1, value.length());
            crtPart = "-" + crtPart;
            return crtPart + value;
        }
    }

    /**
     * Returns the fallback i whenever s does not parse, including when s is null, because every
     * exception is swallowed.
     */
    public static final int convertString2Int(String s, int i)
    {
        try
        {
            i = Integer.parseInt(s);
        }
        catch (Exception _ex)
        {}
        return i;
    }

    /**
     * Reads up to six base-62 digits (0-9, A-Z, a-z), most significant first, so "10" gives 62. It
     * returns -1 for null, empty, too-long input or an unknown character, and -2 when the sum
     * passes Integer.MAX_VALUE.
     */
    public static final int decode62(String s)  
    {
        if (s == null || s.length() == 0 || s.length() > 6)
            return -1;
        long sum = 0, multipler = 1;
        final int ls = s.length();
        for (int i = ls - 1; i >= 0; i--)
        {
            String src = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
            int index = src.indexOf(s.charAt(i));
            if (index == -1)
                return -1;

            // The multiplier grows before every digit except the rightmost, which gives 62 raised
            // to the digit's position.
            if ((ls - i - 1) > 0)
                multipler = multipler * 62;

            sum += index * multipler;
        }
        if (sum > Integer.MAX_VALUE)
            return -2;

        return (int) sum;
    }

    /**
     * Writes a non-negative sum in base 62 and left-pads it with '0' to wd characters. A negative
     * sum, or a result longer than wd, gives an empty string.
     */
    public static final String encode62(int sum, int wd)  
    {
        if (sum < 0)
            return "";
        StringBuffer code62 = new StringBuffer();
        do
        {
            code62.insert(0, "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz".charAt(sum % 62));
            sum = sum / 62;
        } while (sum >= 62);
        if (sum > 0)
            code62.insert(0, "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz".charAt(sum));

        final int lblk = wd - code62.length();
        if (lblk < 0)
            return "";
        else
        {
            for (int i = 0; i < lblk; i++)
                code62.insert(0, "0");
        }

        return code62.toString();
    }

    /**
     * Shifts the current date by day_offsets days, with Calendar handling month and year rollover,
     * and formats it as yyyyMMdd. An offset of -1 gives yesterday.
     */
    public static final String getDateString(int day_offsets)
    {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_MONTH, day_offsets);
        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd");
        Date date = calendar.getTime();
        return formatter.format(date);
    }

    /**
     * Returns the current local time as a 14-digit yyyyMMddHHmmss string.
     */
    public static final String getDateTimeString2()
    {
        Calendar calendar = Calendar.getInstance();
        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
        Date date = calendar.getTime();
        return formatter.format(date);
    }

    /**
     * Works like bcdEnc without the 18/19 prefix: odd input is padded with 'F' and each pair is
     * swapped, so "123" becomes "21F3".
     */
    public static final String halfByteEnc(String string)
    {
        if (string == null || string.length() == 0)
            return null;
        StringBuffer str = new StringBuffer(string);

        if ((str.length() & 0x01) != 0)
            str.append('F');

        string = new String(str);

        String bcd_string = "";
        for (int i = 0; i < string.length(); i += 2)
        {
            bcd_string += string.substring(i + 1, i + 2);
            bcd_string += string.substring(i, i + 1);
        }

        return bcd_string;
    }

    /**
     * Packs pairs with the same nibble rules as bcdEncode but without a prefix, so "123" gives
     * bytes 0x21 and 0xF3.
     */
    public static final String halfByteEncode(String string)
    {

        if (string == null || string.length() == 0)
            return null;

        StringBuffer str = new StringBuffer(string);

        if ((str.length() & 0x01) != 0)
            str.append('F');

        byte[] encString = new byte[str.length() / 2];
        for (int i = 0; i < str.length(); i += 2)
        {
            byte l = 0x0f;
            byte h = 0x00;
            if (Character.isDigit(str.charAt(i + 1)))
                h = (byte) (str.charAt(i + 1) - '0');
            else
                h = (byte) (str.charAt(i + 1) - 'A' + 10);

            if (Character.isDigit(str.charAt(i)))
                l = (byte) (str.charAt(i) - '0');
            else
                l = (byte) (str.charAt(i) - 'A' + 10);

            h = (byte) (h << 0x04);
            byte val = (byte) (h + l);
            encString[i / 2] = val;
        }

        // The packed bytes are turned back into chars one for one, as ucs2Decode reads untagged data.
        try
        {
            return new String(encString, "ISO-8859-1");
        }
        catch (UnsupportedEncodingException e)
        {
            return null;
        }
    }

    /**
     * ByteBuffer writes big-endian by default, so 258 becomes {0, 0, 1, 2}.
     */
    public static final byte[] int2Bytes(int values)
    {
        ByteBuffer buffer = ByteBuffer.allocate(4);
        buffer.putInt(values);
        return buffer.array();
    }

    /**
     * Returns true only when every UTF-16BE unit has a zero high byte and a low byte below 127,
     * meaning every char is in 0..126. Null or empty input gives false.
     */
    public static final boolean isAcsiiEncode(String string)
    {
        if (string == null || string.length() == 0)
            return false;

        try
        {
            byte[] b = null;
            b = string.getBytes("UTF-16BE");
            if (b.length % 2 != 0)
                return false;
            for (int i = 0; i < b.length; i += 2)
            {
                if (b[i] != 0)
                    return false;
                if ((b[i + 1] & 0xFF) >= 127)
                    return false;
            }
        }
        catch (UnsupportedEncodingException e1)
        {
            return false;
        }

        return true;
    }

    /**
     * Writes the long big-endian into eight bytes, most significant byte first.
     */
    public static final byte[] long2Bytes(long x)
    {
        ByteBuffer buffer = ByteBuffer.allocate(8);
        buffer.putLong(x);
        return buffer.array();
    }

    /**
     * Copies the first length bytes of src into dst starting at idx. It returns the count copied,
     * which is length, or 0 when length is not positive.
     */
    public static final int memcpy(byte[] dst, byte[] src, int idx, int length)
    {
        int i = 0;
        while (i < length)
        {
            dst[i + idx] = src[i];
            i++;
        }
        return i;
    }

    /**
     * Treats the text as hex, two characters per byte, and appends padding_string once per missing
     * byte up to a multiple of 8 bytes. For 6 characters (3 bytes), hbks is 5. Aligned input is
     * returned unchanged.
     */
    public static final String padding(String string, String padding_string)
    {
        int hbks = 8 - (string.length() / 2) % 8;
        String hbs = "";
        if (hbks != 8)
        {
            for (int i = 0; i < hbks; i++)
            {
                hbs += padding_string;
            }
            string += hbs;
        }
        return string;
    }

    /**
     * Always appends "80" and then "00" pairs up to a multiple of 8 bytes. A 6-character input
     * gets "80" plus four "00". An aligned 16-character input gets a full extra block: "80" and
     * seven "00".
     */
    public static final String padding80(String string)
    {
        int hbks = 8 - (string.length() / 2) % 8;
        String hbs = "";
        for (int i = 0; i < hbks - 1; i++)
        {
            hbs += "00";
        }
        return string + "80" + hbs;
    }

    /**
     * Parses each character pair as hex, so "FF01" gives {-1, 1}, since the cast keeps the low
     * eight bits. Null, empty or odd-length input gives null, and a non-hex pair throws
     * NumberFormatException.
     */
    public static final byte[] str2bytes(String string)
    {
        byte[] bytes = null;
        if (string == null || string.length() == 0 || string.length() % 2 != 0)
            return null;

        final int blen = string.length() / 2;
        bytes = new byte[blen];

        StringBuffer str = new StringBuffer(string);
        for (int i = 0; i < str.length() - 1; i += 2)
        {
            String subStr = string.substring(i, i + 2);
            bytes[i / 2] = (byte) Integer.parseInt(subStr, 16);
        }

        return bytes;
    }

    /**
     * Works like memcpy but also writes a 0 at dst[idx + length], so dst needs length + 1 bytes of
     * room from idx.
     */
    public static final int strcpy(byte[] dst, byte[] src, int idx, int length)
    {
        int i = 0;
        while (i < length)
        {
            dst[i + idx] = src[i];
            i++;
        }
        dst[i + idx] = 0;
        return i;
    }

    /**
     * Writes each byte as two lower-case hex digits with no separator. Null gives an empty string.
     */
    public static final String toHex(byte[] in)
    {
        if (in != null)
        {
            final int len = in.length;
            StringBuffer hex = new StringBuffer();
            for (int i = 0; i < len; i++)
            {
                if ((in[i] & 0xff) < 16)
                {
                    hex.append('0');
                }
                hex.append(Integer.toHexString(in[i] & 0xff));
            }
            return hex.toString();
        }
        return "";
    }

    /**
     * Splits on any single character of split_string and skips empty tokens, so "a,,b" with ","
     * gives [a, b]. Null or empty input returns null, not an empty list.
     */
    public static final ArrayList toItemsList(String string, String split_string)
    {
        if (string == null || string.length() == 0)
            return null;

        ArrayList items = new ArrayList();
        try
        {
            StringTokenizer tokenizer = new StringTokenizer(string, split_string, false);
            while (tokenizer.hasMoreTokens())
            {
                String item = tokenizer.nextToken();
                items.add(item);
            }
        }
        catch (Exception e)
        {
            return null;
        }

        return items;
    }

    /**
     * A 0x80 lead byte marks the rest as UTF-16BE. Otherwise ISO-8859-1 maps each byte to the char
     * of the same value. Null or empty input gives an empty string.
     */
    public static final String ucs2Decode(byte[] buffer)
    {
        if (buffer == null || buffer.length == 0)
            return "";
        String value = "";
        final int len = buffer.length;
        try
        {
            if (buffer[0] == (byte) 0x80)
            {
                byte[] tmp = new byte[len - 1];
                System.arraycopy(buffer, 1, tmp, 0, len - 1);
                value = new String(tmp, "UTF-16BE");
            }
            else
            {
                byte[] tmp = new byte[len];
                System.arraycopy(buffer, 0, tmp, 0, len);
                value = new String(tmp, "ISO-8859-1");
            }
        }
        catch (UnsupportedEncodingException e)
        {
            return "";
        }
        return value;
    }

    /**
     * Text that passes isAcsiiEncode becomes bytes in the platform default charset. Anything else
     * becomes 0x80 followed by its UTF-16BE bytes, so "é" gives {0x80, 0x00, 0xE9}.
     */
    public static final byte[] ucs2Encode(String content)
    {
        byte[] code = null;

        if (content == null || content.length() == 0)
            return null;

        try
        {
            if (isAcsiiEncode(content))
                code = content.getBytes();
            else
            {

                byte[] hdr = new byte[1], body = null;
                hdr[0] = (byte) 0x80;
                body = content.getBytes("UTF-16BE");
                code = new byte[hdr.length + body.length];
                System.arraycopy(hdr, 0, code, 0, hdr.length);
                System.arraycopy(body, 0, code, 1, body.length);

            }
        }
        catch (UnsupportedEncodingException e)
        {

        }

        return code;
    }

    /**
     * Builds 16 upper-case hex characters from a Random seeded with the current millisecond, so
     * calls made in the same millisecond return the same string.
     */
    public static final String yieldHexRand()  
    {
        StringBuffer strBuffer = new StringBuffer();
        Random rand = new Random(System.currentTimeMillis());
        char[] values = {'1', '2', '3', '4', '5', '6', '7', '8', '9', '0', 'A', 'B', 'C', 'D', 'E', 'F'};
        for (int i = 0; i < 16; i++)
        {
            int index = Math.abs(rand.nextInt()) % 16;

            // the first digit must not be '0'
            if (i == 0)
                while (values[index] == '0')
                    index = Math.abs(rand.nextInt()) % 16;

            strBuffer.append(values[index]);
        }
        return strBuffer.toString();
    }
}
