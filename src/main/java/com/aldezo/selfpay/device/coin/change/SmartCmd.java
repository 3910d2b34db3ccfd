/*
 * Builds and reads framed packets for a coin change device. creatCmdData puts a command byte and
 * its parameters after a sequence byte and a length byte. It can wrap that body in an AES block,
 * adds a CRCUtil checksum, prefixes STX and doubles any later STX. Key setup must run in order:
 * initiateSSPHostKeys, then storing the device's SlaveInterKey in SSPKeys, then
 * createSSPHostEncryptionKey. Only then do getSecretKey, encryption and decryption work. On
 * receipt, reEscapeChar undoes the doubling, validCRC checks a frame, and decryptCmdData turns an
 * encrypted frame back into a plain STX frame. All members are static and share one RandomNumber.
 */
package com.aldezo.selfpay.device.coin.change;

import com.aldezo.selfpay.util.ByteUtils;
import com.aldezo.selfpay.util.CRCUtil;
import com.aldezo.selfpay.util.RandomNumber;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.spec.SecretKeySpec;

public class SmartCmd {
    public static boolean initiateSSPHostKeys(SSPKeys keys) {
        keys.Generator = rand.GeneratePrime();
        keys.Modulus = rand.GeneratePrime();
        // Swaps the two primes so Generator always holds the larger one; the result is
        // createHostInterKey's, true unless either prime is zero.
        if (keys.Generator < keys.Modulus) {
            long tmp = keys.Generator;
            keys.Generator = keys.Modulus;
            keys.Modulus = tmp;
        }
        return createHostInterKey(keys);
    }

    public static boolean createHostInterKey(SSPKeys keys) {
        boolean result = false;

        if ((keys.Generator != 0) && (keys.Modulus != 0)) {
            // HostRandom is the host's secret exponent; HostInter = Generator^HostRandom mod
            // Modulus is the value the host hands to the device.
            keys.HostRandom = rand.GenerateRandomNumber() % Integer.MAX_VALUE;
            keys.HostInter = rand.XpowYmodN(keys.Generator, keys.HostRandom, keys.Modulus);
            result = true;
        }

        return result;
    }

    public static boolean createSSPHostEncryptionKey(SSPKeys keys) {
        // Raises the device's intermediate value SlaveInterKey to the host's secret HostRandom mod
        // Modulus, so createHostInterKey must have run and SlaveInterKey must be set first; always
        // returns true.
        keys.KeyHost = rand.XpowYmodN(keys.SlaveInterKey, keys.HostRandom, keys.Modulus);
        return true;
    }

    //@param ptxxData:byte[](参数数据)
    public static byte[] creatCmdData(SSPKeys keys, boolean EncryptData, int sequence_count, byte sn, byte cmdDate, byte... ptxxData) {
        int ptxxDataNum = ptxxData != null ? ptxxData.length : 0;//参数数量
        byte[] cmdBytes = new byte[ptxxDataNum + 1];
        cmdBytes[0] = cmdDate;
        if (ptxxDataNum > 0) {
            System.arraycopy(ptxxData, 0, cmdBytes, 1, ptxxDataNum);
        }
        if (EncryptData) {
            cmdBytes = encrypt(sequence_count, keys, cmdBytes);
        }
        byte[] ret_data = new byte[cmdBytes.length + 2];
        ret_data[0] = sn;
        // The length byte counts only the body, never sn, itself or the CRC, and is truncated to
        // one byte.
        ret_data[1] = (byte) cmdBytes.length;
        int i = 0;
        for (i = 0; i < cmdBytes.length; i++) {
            ret_data[i + 2] = cmdBytes[i];
        }

        cmdBytes = ret_data;

        // The CRC covers sn, length and body; STX is added afterwards and is outside it.
        byte[] byteCrc = CRCUtil.updateCRC(cmdBytes);
        ArrayList<Byte> arrayBytes = new ArrayList<Byte>();
        ByteUtils.putBytesToList(arrayBytes, STX);
        ByteUtils.putBytesToList(arrayBytes, cmdBytes);
        ByteUtils.putBytesToList(arrayBytes, byteCrc);
        byte[] byteSendData = ByteUtils.arraylistTobytes(arrayBytes);
        // Escaping happens last, after the CRC, so CRC bytes equal to STX are doubled too.
        byteSendData = escapeChar(byteSendData);
        return byteSendData;
    }

    /**
     * Expects an unescaped frame laid out as STX, sn, length (counting the ESTX byte), ESTX,
     * encrypted bytes. Inside the decrypted block, byte 0 is the plain length, bytes 1-4 the
     * sequence count and data starts at 5. Returns a plain STX frame with a freshly computed CRC,
     * or null on short input, bad lengths or a failed decrypt.
     */
    public static byte[] decryptCmdData(SSPKeys keys, byte[] data) {
        if (data == null || data.length < 4) {
            return null;
        }
        byte[] bUCFKey = getSecretKey(keys);
        // Example: data[2] = 17 gives len 16, one AES block at offsets 4-19, so data needs at
        // least 20 bytes.
        int len = data[2] - 1;
        int sn = data[1];
        if (len <= 0 || data.length < 4 + len) {
            return null;
        }
        byte[] tmpData = ByteUtils.subByteArray(data, 4, len);

        // A packet that cannot be decrypted is refused, not read as plain data.
        if (!aes_decrypt(bUCFKey, tmpData, (byte) len)) {
            return null;
        }


        byte tmpDataLen = tmpData[0];
        // tmpDataLen is a signed byte, so a value above 127 reads as negative and is refused along
        // with a length running past the block.
        if (tmpDataLen < 0 || 5 + tmpDataLen > tmpData.length) {
            return null;
        }
        tmpData = ByteUtils.subByteArray(tmpData, 5, tmpDataLen);

        byte[] reData = new byte[tmpDataLen + 2];
        reData[0] = (byte) sn;
        reData[1] = tmpDataLen;
        int i;
        for (i = 0; i < tmpDataLen; i++) {
            reData[i + 2] = tmpData[i];
        }

        byte[] byteCrc = CRCUtil.updateCRC(reData);
        ArrayList<Byte> arrayBytes = new ArrayList<Byte>();
        ByteUtils.putBytesToList(arrayBytes, STX);
        ByteUtils.putBytesToList(arrayBytes, reData);
        ByteUtils.putBytesToList(arrayBytes, byteCrc);
        byte[] backBuf = ByteUtils.arraylistTobytes(arrayBytes);
        return backBuf;
    }

    /**
     * Builds the AES key from SSPKeys and lets encryptSSPPacket lay out, pad and encrypt the
     * block; the returned array starts with ESTX.
     */
    private static byte[] encrypt(int sequence_count, SSPKeys keys, byte[] cmdBytes) {

        byte[] bUCFKey = getSecretKey(keys);

        byte[] encrypBytesData = new byte[((cmdBytes.length + 7) % 16 == 0 ? (cmdBytes.length + 7) / 16 : (int) (Math.ceil((cmdBytes.length + 7) / 16) + 1)) * 16 + 1];
        byte[] eLen = {(byte) cmdBytes.length};
        byte[] sYCRC = new byte[1];
        encrypBytesData = encryptSSPPacket(sequence_count, cmdBytes, encrypBytesData, eLen, sYCRC, bUCFKey);

        return encrypBytesData;

    }

    // AES key: fixed key followed by the negotiated host key
    private static byte[] getSecretKey(SSPKeys keys) {
        // Both long2ByteArray results are copied back to back and must together fit in 16 bytes,
        // or arraycopy throws.
        byte[] bUCFKey = new byte[16];
        byte[] arrFixKey = ByteUtils.long2ByteArray(keys.FixedKey);
        System.arraycopy(arrFixKey, 0, bUCFKey, 0, arrFixKey.length);
        byte[] arrHostKey = ByteUtils.long2ByteArray(keys.KeyHost);
        System.arraycopy(arrHostKey, 0, bUCFKey, arrFixKey.length, arrHostKey.length);
        return bUCFKey;
    }

    /**
     * Frame layout checked: STX, sn, length n, n body bytes, two CRC bytes, so at least n + 5
     * bytes. The CRC is recomputed over offsets 1 to n + 2 and compared with the last two bytes.
     * Example: n = 1 needs six bytes and hashes bytes 1-3.
     */
    public static boolean validCRC(byte[] data) {
        //验证校验码
        if (data == null || data.length < 3 || data[2] < 0 || data.length < data[2] + 5) {
            return false;
        }
        byte[] CRC_Data = ByteUtils.subByteArray(data, 1, data[2] + 2);
        byte[] retCRC_Data = CRCUtil.updateCRC(CRC_Data);
        return retCRC_Data[0] == data[data.length - 2] && retCRC_Data[1] == data[data.length - 1];
    }

    private static byte[] escapeChar(byte[] ret_data) {
        byte[] retDataTemp = null;
        if (ret_data != null && ret_data.length > 0) {
            // Worst case every byte after the first is STX and doubles, so twice the input length
            // always suffices; the result is trimmed to idx.
            retDataTemp = new byte[ret_data.length * 2];
            // Byte 0 is the frame's own STX and is copied without doubling.
            retDataTemp[0] = ret_data[0];
            int idx = 1;
            try {
                for (int i = 1; i < ret_data.length; i++) {
                    retDataTemp[idx++] = ret_data[i];
                    if (ret_data[i] == STX) {
                        retDataTemp[idx++] = STX;
                    }
                }
                if (idx > 0) {
                    retDataTemp = ByteUtils.subByteArray(retDataTemp, 0, idx);
                }
            } catch (Exception e) {
                e.printStackTrace();
                retDataTemp = null;
            }

        }
        return retDataTemp;
    }

    /**
     * Reverses escapeChar: an STX followed by another STX is kept once and the second is skipped.
     * The output is never longer than the input. A lone STX as the last byte indexes past the end;
     * the exception is caught and null is returned.
     */
    public static byte[] reEscapeChar(byte[] ret_data) {
        byte[] retDataTemp = null;
        if (ret_data != null && ret_data.length > 0) {
            retDataTemp = new byte[ret_data.length];
            retDataTemp[0] = ret_data[0];
            int idx = 1;
            try {
                for (int i = 1; i < ret_data.length; i++) {
                    retDataTemp[idx++] = ret_data[i];
                    if (ret_data[i] == STX && ret_data[i + 1] == STX) {
                        i++;
                    }
                }
                if (idx > 0) {
                    retDataTemp = ByteUtils.subByteArray(retDataTemp, 0, idx);
                }
            } catch (Exception e) {
                e.printStackTrace();
                retDataTemp = null;
            }

        }
        return retDataTemp;
    }

    /**
     * Clear size is data + 7 (length byte, four sequence bytes, two CRC bytes), rounded up to a
     * multiple of 16. Example: one data byte gives clear 8 and encrypted 16: length, 4 sequence, 1
     * data, 8 random padding, 2 CRC. The result is ESTX plus those 16 bytes encrypted.
     */
    public static byte[] encryptSSPPacket(int sequence_count, byte[] pktptr, byte[] encrypptr, byte[] leng, byte[] sYCRC, byte[] key) {
        short clear, encrypted;
        byte[] temp = new byte[255];
        int i, length;

        clear = (byte) (pktptr.length + 7);
        if (clear % 16 != 0) {
            encrypted = (byte) ((16 - (clear % 16)) + clear);
        } else {
            encrypted = clear;
        }
        short idx = 0;
        //set up 'clear' packet
        temp[idx++] = (byte) pktptr.length;//长度

        // The sequence count is stored low byte first.
        for (i = 0; i < 4; ++i)//sequence count
            temp[idx++] = (byte) ((sequence_count >> (i * 8)) & 0xFF);

        for (i = 0; i < pktptr.length; ++i)//数据
            temp[idx++] = pktptr[i];

        // Random padding fills up to the last two bytes, which are reserved for the inner CRC.
        while (idx < encrypted - 2) //random padding
            temp[idx++] = (byte) (rand.GenerateRandomNumber() & 0xFF);

        // The inner CRC covers everything before its own two bytes and is stored low byte first,
        // so the receiver can check the block after decrypting.
        length = cal_crc_loop_CCITT_A(encrypted - 2, 0, temp, CRC_SSP_SEED, CRC_SSP_POLY);
        temp[idx++] = (byte) (length & 0xff);
        temp[idx++] = (byte) (length>>8 & 0xff);

        // Encrypts temp in place; only the first encrypted bytes are used.
        aes_encrypt(key, temp, (byte) encrypted);

        // One extra byte for the leading ESTX marker.
        length = (byte) (encrypted + 1);
        byte[] data = new byte[length];
        idx = 0;
        data[idx++] = ESTX;
        for (i = 0; i < length - 1; ++i)
            data[idx++] = temp[i];

        return data;
    }

    // bitwise CRC-16 over length bytes of bData, beginning at start
    public static int cal_crc_loop_CCITT_A(int length, int start, byte[] bData, int crc, int poly)
    {
        int counter, i;

        // Works most significant bit first: each data bit is compared with bit 15 of crc, and the
        // polynomial is XORed in after the shift when they differ. Bits above 16 pile up in crc
        // and are cut off only by the final mask.
        for (counter = 0; counter < length; ++counter) {
            for (i = 0; i < 8; ++i) {
                boolean bit = (((bData[counter + start]) >> (7 - i) & 1) == 1);
                boolean c15 = (((crc >> 15 & 1) == 1));
                crc <<= 1;
                if (c15 ^ bit) crc ^= poly;
            }
        }

        return crc & 0xffff;
    }

    /**
     * ECB with NoPadding needs len to be a multiple of 16; the result replaces the first len bytes
     * of b.
     */
    private static void aes_encrypt(byte[] key, byte[] b, byte len) {
        byte[] aesTmpData = new byte[len];
        for (int i = 0; i < len; i++) {
            aesTmpData[i] = b[i];
        }

        byte[] backData = null;
        try {
            Cipher cipher = Cipher
                    .getInstance("AES/ECB/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
            ByteArrayInputStream bins = new ByteArrayInputStream(aesTmpData);
            CipherInputStream cin = new CipherInputStream(bins, cipher);
            ByteArrayOutputStream bouts = new ByteArrayOutputStream();
            int n = 0;
            while ((n = cin.read()) >= 0) {
                bouts.write(n);
            }
            backData = bouts.toByteArray();
        } catch (Exception e) {
            return;
        }

        for (int i = 0; i < len; ++i) {
            b[i] = backData[i];
        }
    }

    /**
     * Decrypts the first len bytes of b in place and reports false if the cipher fails, leaving b
     * unchanged.
     */
    private static boolean aes_decrypt(byte[] key, byte[] b, byte len) {
        byte[] aesTmpData = new byte[len];
        for (int i = 0; i < len; i++) {
            aesTmpData[i] = b[i];
        }

        byte[] backData = null;
        try {
            Cipher cipher = Cipher
                    .getInstance("AES/ECB/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"));
            ByteArrayInputStream bins = new ByteArrayInputStream(aesTmpData);
            CipherInputStream cin = new CipherInputStream(bins, cipher);
            ByteArrayOutputStream bouts = new ByteArrayOutputStream();
            int n = 0;
            while ((n = cin.read()) >= 0) {
                bouts.write(n);
            }
            backData = bouts.toByteArray();
        } catch (Exception e) {
            return false;
        }
        // CipherInputStream can yield fewer bytes than were fed in; a short result is treated as
        // failure rather than copied partially.
        if (backData.length < len) {
            return false;
        }

        for (int i = 0; i < len; ++i) {
            b[i] = backData[i];
        }
        return true;

    }

    /**
     * Shared by prime and exponent generation and by packet padding.
     */
    private static RandomNumber rand = new RandomNumber();
    /* Marks an encrypted packet */
    public static final byte ESTX = 0x7E;

    /* Start of a packet */
    public static final byte STX = 0x7F;

    /* Response codes*/
    public static final byte RES_OK = (byte) 0xf0;
    public static final byte RES_NOT_PROCESSED = (byte) 0xF5;

    public static final byte CMD_SET_INHIBITS = 0x02;
    public static final byte CMD_SET_REQUEST = 0x05;//some initializing info
    public static final byte CMD_PROTOCOL_VERSION = 0x06;
    public static final byte CMD_POLL = 0x07;
    public static final byte CMD_REJECT = 0x08;
    public static final byte CMD_DISABLE = 0x09;
    public static final byte CMD_ENABLE = 0x0A;
    public static final byte CMD_GET_COIN_AMOUNT_ALL = 0x22;//read coin amount
    public static final byte CMD_GET_NOTE_AMOUNT = 0x35;
    public static final byte CMD_PAYOUT_AMOUNT = 0x33;
    public static final byte CMD_SET_COIN_AMOUNT = 0x34;
    public static final int CHANGE_GET_NOTE_AMOUNT = 0x01;
    public static final byte CMD_HOLD = 0x18;
    public static final byte CMD_SYNC = 0x11;
    public static final byte CMD_EMPTY_ALL = 0x3f;
    public static final byte CMD_DISABLE_PAYOUT = 0x5b;
    public static final byte CMD_ENABLE_PAYOUT = 0x5c;
    public static final byte CMD_PAYOUT_BY_DENOMIN = 0x46;
    //initialization
    public static final byte CMD_SetGenerator = 0x4A;
    public static final byte CMD_SET_ROUTING = 0x3B;
    public static final byte CMD_SetModulus = 0x4B;
    public static final byte CMD_ExchangeKey = 0x4C;
    /**
     * Numbered initialization steps, a separate numbering from the CMD_ command bytes.
     */
    public static final int INIT_SYNC = 0x00;
    public static final int INIT_SET_GENERATOR = 0x01;//set generator
    public static final int INIT_SET_MODULUS = 0x02;
    public static final int INIT_EXCHANGE_KEY = 0x03;
    public static final int INIT_PROTOCOL_VERSION = 0x04;
    public static final int INIT_SETUP_REQUEST = 0x05;
    public static final int INIT_SET_ROUTING = 0x06;//set routing
    public static final int INIT_SET_COIN_AMOUNT = 0x07;//set Coin amount
    public static final int INIT_GET_NOTE_AMOUNT = 0x08;//get note amount
    public static final int INIT_SET_INHIBITS = 0x09;//set inhibits
    public static final int INIT_ENABLE_PAYOUT = 0x0A;//enable payout
    public static final int INIT_ENABLE_DEVICE = 0x0B;//enable device
    public static final int INIT_DISABLE_DEVICE = 0x0C;//disable device
    //CRC constants
    public static final int CRC_SSP_POLY = 0x8005;
    public static final int CRC_SSP_SEED = 0xFFFF;

}
