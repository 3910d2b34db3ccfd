/*
 * Converts between primitive values and byte arrays, hex and MAC-style strings, dotted IPv4
 * strings and 8-bit binary strings, and adds or clears a parity bit. The integer encoders and
 * decoders come in pairs. The plain-named form puts the lowest byte first and the form ending in 2
 * puts the highest byte first, so a value must be read back with the matching form. A frame can be
 * built by appending pieces to a caller-owned ArrayList<Byte> with the put methods, then flattened
 * with arraylistTobytes. The class keeps no state.
 */
package com.aldezo.selfpay.util;

import java.util.ArrayList;

public class ByteUtils {

	/**
	 * 合并数组
	 * @param first 要合并的前面数组
	 * @param second 要合并的后面数组
	 * @return 合并后的数组
	 */
	public static byte[] concat(byte[] first, byte[] second) {
		// A null argument counts as empty, so concat(null, null) gives a zero-length array rather
		// than null. The second array is copied in starting at offset firstLen.
		int firstLen = first != null ? first.length : 0;
		int secondLen = second != null ? second.length : 0;
		byte[] result = new byte[firstLen + secondLen];
		if(firstLen > 0) {
			System.arraycopy(first, 0, result, 0, firstLen);
		}
		if(secondLen > 0) {
			System.arraycopy(second, 0, result, firstLen, secondLen);
		}
		return result;
	}

	/**
	 * 截取byte数组   不改变原数组
	 * @param b 原数组
	 * @param off  偏差值（索引）
	 * @param length  长度
	 * @return 截取后的数组
	 */
	public static byte[] subByteArray(byte[] b, int off,int length){
		// Returns null when b is null or off+length runs past its end. With 5 bytes, off 2 and
		// length 3 copies indexes 2 to 4 into a new array, while off 3 and length 3 gives null.
		if(b != null && b.length >= off+length) {
			byte[] b1 = new byte[length];
			for(int i=0;i<length;i++){
				b1[i] = b[off+i];
			}
		    return b1;
		} else {
			return null;
		}
	}

	public static float byte2float(byte[] data){
		// Reads data[0..3] little-endian as IEEE 754 bits, with no length check. Bytes 00 00 80 3F
		// form 0x3F800000, which is 1.0f.
		int byte0=data[0]&0xFF;
		int byte1=(data[1]&0xFF)<<8;
		byte1 =(byte1)&0xFFFF;
		int byte2=(data[2]&0xFF)<<16;
		byte2 =(byte2)&0xFFFFFF;
		int byte3=(data[3]&0xFF)<<24;
		int iv = byte3|byte2|byte1|byte0;
		float fd = Float.intBitsToFloat(iv);
		return fd;
	}

	/**
	 * 将int类型的值转换为字节序颠倒过来对应的4个字节byte数组,即小端序
	 * @param i int值
	 * @return byte数组
	 */
	public static byte[] int2ByteArray(int i) {
	    // Lowest byte first: 0x12345678 becomes 78 56 34 12. The & 0xFF keeps only the byte that
	    // was shifted down to the bottom.
	    byte[] result = new byte[4];
	    for(int m=0;m<4;m++)
	        result[m] = (byte) ((i >> m * 8) & 0xFF);
	    return result;
	}

	/**
	 * 将int类型的值转换为4个字节byte数组,即大端序
	 * @param i int值
	 * @return byte数组
	 */
	public static byte[] int2ByteArray2(int i) {
	    // Highest byte first: 0x12345678 becomes 12 34 56 78.
	    byte[] result = new byte[4];
	    for(int m=0;m<4;m++)
	        result[m] = (byte) ((i >> (3 - m) * 8) & 0xFF);
	    return result;
	}

	/**
	 * 将Long类型的值转换为字节序颠倒过来对应的8个字节byte数组,即小端序
	 * @param i long值
	 * @return byte数组
	 */
	public static byte[] long2ByteArray(long i) {
	    // Shifts by 0 to 56 bits, so the low byte is written first. Each byte is masked, so the
	    // unsigned shift leaves no sign bits in it.
	    byte[] result = new byte[8];
	    for(int m=0;m<8;m++) {
	    	result[m] = (byte) ((i >>> (m * 8)) & 0xFF);
	    }
	    return result;
	}

	/**
	 * 将Long类型的值转换为8个字节byte数组,即大端序
	 * @param i long值
	 * @return byte数组
	 */
	public static byte[] long2ByteArray2(long i) {
	    byte[] result = new byte[8];
	    for(int m=0;m<8;m++) {
	    	result[m] = (byte) ((i >>> ((7 - m) * 8)) & 0xFF);
	    }
	    return result;
	}

	/**
	 * 将byte数组的前4个字节转换为int类型的值,字节序按小端序处理
	 * @param b 传进来的byte数组
	 * @return 返回int类型的值
	 */
	public static int byteArray2Int(byte[] b) {
	    // Null or fewer than 4 bytes gives 0, and bytes past the fourth are ignored. Masking with
	    // 0xff stops a negative byte from sign-extending. Shifted bytes never overlap, so += acts
	    // like |. Example: 78 56 34 12 gives 0x12345678, and FF in b[3] gives a negative int.
	    int result = 0;
		if(b != null && b.length >= 4) {
			for(int m=0;m<4;m++)
			    result += (b[m] & 0xff) << (m * 8);
		}
		return result;
	}

	/**
	 * 将byte数组的前8个字节转换为Long类型的值,字节序按小端序处理
	 * @param b 传进来的byte数组
	 * @return 返回long类型的值
	 */
	public static long byteArray2Long(byte[] b) {
		// Each byte is widened to long before shifting, because an int shift by 32 or more would
		// be taken modulo 32 and lose the upper four bytes. Null or fewer than 8 bytes gives 0.
		long result = 0;
		if(b != null && b.length >= 8) {
			for(int m=0;m<8;m++)
				result += ((long)(b[m] & 0xff)) << (m * 8);
		}
		return result;
	}

	/**
	 * 将byte数组的前4个字节转换为int类型的值,字节序按大端序处理
	 * @param b 传进来的byte数组
	 * @return 返回int类型的值
	 */
	public static int byteArray2Int2(byte[] b) {
	    // b[0] lands in bits 24 to 31, so 12 34 56 78 gives 0x12345678. Null or fewer than 4 bytes
	    // gives 0.
	    int result = 0;
		if(b != null && b.length >= 4) {
			for(int m=0;m<4;m++)
			    result += (b[m] & 0xff) << ((3 - m) * 8);
		}
		return result;
	}

	/**
	 * 将byte数组的前2个字节按小端序转换为短整型的值
	 * @param b 传进来的byte数组
	 * @return 返回short类型的值
	 */
	public static short byteArray2Short(byte[] b) {
		// The compound += narrows back to short, so the sign comes from b[1]: FF 7F gives 32767
		// and 00 80 gives -32768. Null or fewer than 2 bytes gives 0.
		short ls = 0;
		if(b != null && b.length >= 2)
		{
			ls += (short)((b[0] & 0xff) + 0);
			ls += (short)((b[1] & 0xff) << 8);
		}
		return ls;
	}

	/**
	 * 将byte数组的前2个字节按大端序转换为短整型的值
	 * @param b 传进来的byte数组
	 * @return 返回short类型的值
	 */
	public static short byteArray2Short2(byte[] b) {
		// Same as byteArray2Short but with b[0] as the high byte, so 7F FF gives 32767.
		short ls = 0;
		if(b != null && b.length >= 2)
		{
			ls += (short)(((b[0] & 0xff) << 8) + 0);
			ls += (short)(b[1] & 0xff);
		}
		return ls;
	}

	/**
	 * float浮点类型转byte[]
	 * @param f
	 * @return
	 */
	public static byte[] float2ByteArray(float f) {
		// The bytes are first laid out highest first, then swapped end for end. The returned order
		// is therefore lowest first, the order that byte2float and byteArray2Float read. For
		// example, 1.0f comes out as 00 00 80 3F.
		int fbit = Float.floatToIntBits(f);
		byte[] b = new byte[4];
		for(int i = 0; i < 4; i++) {
			b[i] = (byte)(fbit >> (24 - i * 8));
		}
		byte[] result = new byte[b.length];//定义新开辟数组的长度，跟原来传过来的数据一样长
		System.arraycopy(b, 0, result, 0, b.length);//复制原来的数组，赋给新数组
		for(int j = 0; j < 4 / 2; ++j) {//循环实现颠覆数组
			byte temp = result[j];
			result[j] = result[4 - j - 1];
			result[4 - j - 1] = temp;
		}
		return result;
	}

	public static float byteArray2Float(byte[] args,int index) {
		// Reads args[index] to args[index+3] little-endian, without bounds checks. byte3 is not
		// masked, but the cast to int keeps only the low 32 bits, so the top byte still lands
		// intact in bits 24 to 31.
		long byte0=args[index+0]&0xFF;
		long byte1=(args[index+1]&0xFF)<<8;
		byte1 =(byte1)&0xFFFF;
		long byte2=(args[index+2]&0xFF)<<16;
		byte2 =(byte2)&0xFFFFFF;
		long byte3=(args[index+3])<<24;
		int iv = (int)(byte3|byte2|byte1|byte0);
		float fd = Float.intBitsToFloat(iv);
		return fd;    }

    public static String arrayByte2HexString(byte[] b) {
        // Writes two uppercase hex digits per byte with no separator, padding a single digit with
        // 0. {0x0A, 0xFF} gives "0AFF", an empty array gives "" and null gives null.
        if (b == null) {
            return null;
        }
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < b.length; i++) {
            String s = Integer.toHexString(b[i] & 0xFF);
            if (s.length() == 1) {
                s = "0" + s;
            }
            sb.append(s);
        }
        return sb.toString().toUpperCase();
    }

	public static String arrayByte2HexString2(byte[] b) {
		if (b == null) {
			return null;
		}
		StringBuffer sb = new StringBuffer();
		// Walks from the last byte back to the first, so {0x0A, 0xFF} gives "FF0A".
		for (int i = b.length - 1; i >= 0; i--) {
			String s = Integer.toHexString(b[i] & 0xFF);
			if (s.length() == 1) {
				s = "0" + s;
			}
			sb.append(s);
		}
		return sb.toString().toUpperCase();
	}

    public static byte[] hexString2ArrayByte(String s) {
        // Null or empty input gives null. Each pair of characters forms one byte, high nibble
        // first, so "0aff" becomes 0A FF, and with an odd length the last character is dropped.
        // The input is expected to hold only hex digits.
        if (s == null || s.equals("")) {
            return null;
        }
        s = s.toUpperCase();
        int len = s.length() / 2;
        byte[] b = new byte[len];
        char[] cs = s.toCharArray();
        for (int i = 0; i < len; i++) {
            b[i] = (byte) ((charToByte(cs[i * 2]) << 4) | charToByte(cs[i * 2 + 1]));
        }
        return b;
    }

	private static byte charToByte(char c) {
		// Maps a hex digit to its position in the digit string, so 'C' gives 12. Lowercase letters
		// are absent from that string, which is why the caller uppercases first.
		return (byte) "0123456789ABCDEF".indexOf(c);
	}

	public static void putStringToList(ArrayList<Byte> bytes, String str) {
		// Encodes with the platform default charset; a null string adds nothing.
		if(str != null) {
			putBytesToList(bytes, str.getBytes());
		}
	}

	public static void putBytesToList(ArrayList<Byte> bytes, byte...byt) {
		// Appends in array order to the caller's list. A null list, a null array or an empty array
		// is a no-op.
		if(bytes != null && byt != null && byt.length > 0) {
			for(int i = 0;i < byt.length;i++) {
				bytes.add(byt[i]);
			}
		}
	}

	public static void putIntToList(ArrayList<Byte> bytes, int value) {
		// Appends the 4 little-endian bytes. The variant ending in 2 appends big-endian, and the
		// short variants do the same with 2 bytes.
		byte[] data = int2ByteArray(value);
		putBytesToList(bytes, data);
	}

	public static void putIntToList2(ArrayList<Byte> bytes, int value) {
		byte[] data = int2ByteArray2(value);
		putBytesToList(bytes, data);
	}

	public static void putShortToList(ArrayList<Byte> bytes, short value) {
		byte[] data = short2ByteArray(value);
		putBytesToList(bytes, data);
	}

	public static void putShortToList2(ArrayList<Byte> bytes, short value) {
		byte[] data = short2ByteArray2(value);
		putBytesToList(bytes, data);
	}

	public static byte[] arraylistTobytes(ArrayList<Byte> list) {
		// A null or empty list gives null rather than a zero-length array, unlike concat.
		if (list != null && list.size() > 0) {
			byte[] array = new byte[list.size()];
			for (int i = 0; i < list.size(); i++) {
				array[i] = list.get(i).byteValue();
			}
			return array;
		}
		return null;
	}

	public static String byte2HexString(byte[] text) {
		if (text == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < text.length; i++) {
			// Output is lowercase and space-separated. ORing with 0xFFFFFF00 forces eight hex
			// digits, so substring(6) yields exactly the last two with any leading zero: 0x0A
			// prints "ffffff0a" and keeps "0a". The leading space is dropped at the end, and an
			// empty array gives "".
			sb.append(" ");
			sb.append(Integer.toHexString((text[i] & 0x000000FF) | 0xFFFFFF00).substring(6));
		}
		return sb.length() == 0 ? "" : sb.substring(1).toString();
	}

	public static String arrayByte2HexMac(byte[] mac) {
		if (mac == null) {
			return null;
		}
		StringBuffer sb = new StringBuffer();
		// Joins uppercase bytes with "-", e.g. 00-1A-2B. Each piece is prefixed with "-" and the
		// first one is stripped; an empty array gives "".
		for (int i = 0; i < mac.length; i++) {
			String s = Integer.toHexString(mac[i] & 0xFF);
			if (s.length() == 1) {
				s = "0" + s;
			}
			sb.append("-" + s);
		}
		return sb.length() == 0 ? "" : sb.substring(1).toUpperCase();
	}

    public static byte[] unsignedInt2Byte(long i) {
        // Writes only the low 32 bits of i, lowest first, so 4294967295L gives FF FF FF FF.
        byte[] result = new byte[4];
        for(int m=0;m<4;m++) {
            result[m] = (byte) ((i >>> (m * 8)) & 0xFF);
        }
        return result;
    }

	public static byte[] unsignedInt2Byte2(long i) {
		byte[] result = new byte[4];
		for(int m=0;m<4;m++) {
			result[m] = (byte) ((i >>> ((3-m) * 8)) & 0xFF);
		}
		return result;
	}

    public static long byteArray2UnsignedInt(byte[] b) {
        // Collects into a long so that FF FF FF FF reads as 4294967295 rather than -1. Null or
        // fewer than 4 bytes gives 0.
        long result = 0;
        if(b != null && b.length >= 4) {
            for(int m=0;m<4;m++) {
                result += ((long)(b[m] & 0xff)) << (m * 8);
            }
        }
        return result;
    }

	public static long byteArray2UnsignedInt2(byte[] b) {
		long result = 0;
		if(b != null && b.length >= 4) {
			for(int m=0;m<4;m++) {
				result += ((long)(b[m] & 0xff)) << ((3-m) * 8);
			}
		}
		return result;
	}

	public static int ipToInt(String ip) {
        int[] split = new int[4];
        int p1 = ip.indexOf(".");
        int p2 = ip.indexOf(".", p1 + 1);
        int p3 = ip.indexOf(".", p2 + 1);
        split[0] = Integer.parseInt(ip.substring(0, p1));
        split[1] = Integer.parseInt(ip.substring(p1 + 1, p2));
        split[2] = Integer.parseInt(ip.substring(p2 + 1, p3));
        split[3] = Integer.parseInt(ip.substring(p3 + 1));

        return (split[0] << 24) + (split[1] << 16) + (split[2] << 8) + split[3];
    }

    public static String intToIP(int address) {
        StringBuffer sb = new StringBuffer("");
        sb.append(String.valueOf(address >>> 24));
        sb.append(".");
        sb.append(String.valueOf((address & 0x00FFFFFF) >>> 16));
        sb.append(".");
        sb.append(String.valueOf((address & 0x0000FFFF) >>> 8));
        sb.append(".");
        sb.append(String.valueOf(address & 0x000000FF));
        return sb.toString();
    }

	public static byte decodeBinaryString(String byteStr) {
		int re;
		// Reads eight bits as a two's-complement byte: a leading 1 subtracts 256, so "11111111"
		// gives -1 and "01111111" gives 127. Null or a length other than 8 gives 0. Characters
		// other than 0 and 1 make parseInt throw NumberFormatException.
		if (null == byteStr) {
			return 0;
		}
		if (byteStr.length() != 8) {
			return 0;
		}
		if (byteStr.charAt(0) == '0') {// 正数
			re = Integer.parseInt(byteStr, 2);
		} else {// 负数
			re = Integer.parseInt(byteStr, 2) - 256;
		}
		return (byte) re;
	}

	/**
	 * 打印ArrayByte(16进制)
	 */

	public static String printArrayByte(byte... array){
		// Uses the same "-"-joined uppercase form as arrayByte2HexMac, e.g. "0A-FF"; null gives
		// null.
		if (array == null) {
			return null;
		}
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < array.length; i++) {
			String s = Integer.toHexString(array[i] & 0xFF);//16进制
			if (s.length() == 1) {
				s = "0" + s;
			}
			sb.append("-" + s);
		}
		return sb.toString().toUpperCase().substring(1);
	}
	
	/**
	 * 对每个字节的低7位进行奇偶校验并设置第8位，odd：bValEvenOdd=1，even：bValEvenOdd=2，返回处理后的数组
	 * @param byte8bit: 8位二进制字节数组
	 * @param bValEvenOdd : 1：表示奇数, 2：表示偶数
	 * @return 处理后的数组
	 */
	public static byte[] databit8To7(byte[] byte8bit, int bValEvenOdd){
		// Sets bit 7 of each byte from the count of ones in bits 0 to 6. Mode 1 makes the total
		// number of ones odd and mode 2 makes it even. For example, 0x03 has two ones, so mode 1
		// gives 0x83 and mode 2 gives 0x03. A null array or a mode outside 1..2 returns the same
		// array object; otherwise a new array is filled.
		if(byte8bit == null || (bValEvenOdd < 1 || bValEvenOdd > 2)){
			return byte8bit;
		}
		int len = byte8bit.length;
		
		byte bRes[] = new byte[len];
		if (len > 0) {  
			for (int i = 0; i < len; i++) {  
				// 统计低7位中1的个数
				int count = 0;
				if((byte8bit[i]&0x01)==1){
					count++;
				}
				if((byte8bit[i]&0x02)==2){
					count++;
				}
				if((byte8bit[i]&0x04)==4){
					count++;
				}
				if((byte8bit[i]&0x08)==8){
					count++;
				}
				if((byte8bit[i]&0x10)==16){
					count++;
				}
				if((byte8bit[i]&0x20)==32){
					count++;
				}
				if((byte8bit[i]&0x40)==64){
					count++;
				}
				if (count % 2 == 0) {
					if(bValEvenOdd == 1){//奇校验，最高位置1
						bRes[i] = (byte)(0x80| byte8bit[i]);
					}else if(bValEvenOdd == 2){//偶校验，最高位清零
						bRes[i] = (byte)(0x7F & byte8bit[i]);
					}
				}else{
					if(bValEvenOdd == 1){//奇校验，最高位清零
						bRes[i] = (byte)(0x7F & byte8bit[i]);
					}else if(bValEvenOdd == 2){//偶校验，最高位置1
						bRes[i] = (byte)(0x80| byte8bit[i]);
					}
				}
			}  
		}
		
		return bRes;
	}
	
	/** 
	 * 去除一个字节8位的第8位
	 * @param byte8bit: 8位二进制字节数组
	 * @return 处理后的数组
	 */
	public static byte[] databit7To8(byte[] byte8bit){
		// Clears bit 7 of every byte into a new array, so 0x83 becomes 0x03. This strips the bit
		// that databit8To7 sets. Null returns null.
		if(byte8bit == null){
			return byte8bit;
		}
		int len = byte8bit.length;
		
		byte bRes[] = new byte[len];
		if (len > 0) {
			for (int i = 0; i < byte8bit.length; i++) {
				bRes[i] = (byte)(0x7F & byte8bit[i]);
			}
		}
		
		return bRes;
	}
	
	public static byte[] short2ByteArray(short v)
	{
	   // Low byte first: 0x1234 gives 34 12. The arithmetic >> copies the sign bit, but & 0xff
	   // removes it.
	   return new byte[] {(byte)(v & 0xff), (byte)(v >> 8 & 0xff)};
	}

	public static byte[] short2ByteArray2(short v)
	{
		byte[] tmp = new byte[2];
		// High byte goes in tmp[0]: 0x1234 gives 12 34.
		tmp[1] = (byte)(v & 0xff);
		tmp[0] = (byte)(v >> 8 & 0xff);
		return tmp;
	}

	/**
	 * int 转换为 高字节序(大字节端, Hight endian)的字节数组
	 * @param a
	 * @return
	 */
	public static byte[] toHH(int a) {
		// Gives the same big-endian bytes as int2ByteArray2.
		int mask = 0xff;
		byte[] result = new byte[4];
		result[3] = (byte)( (a >> 0) & mask);
		result[2] = (byte)( (a >> 8) & mask);
		result[1] = (byte)( (a >> 16) & mask);
		result[0] = (byte)( (a >> 24) & mask);

		return result;
	}

	/**
	 * int 转换为 低字节序(小字节端, Little endian) 的字节数组.
	 * @param a
	 * @return
	 */
	public static byte[] toLH(int a) {
		// Gives the same little-endian bytes as int2ByteArray.
		int mask = 0xff;
		byte[] bb = new byte[4];
		bb[0] = (byte)((a>>0) & mask);
		bb[1] = (byte)((a>>8) & mask);
		bb[2] = (byte)((a>>16) & mask);
		bb[3] = (byte)((a>>24) & mask);

		return  bb;
	}

}
