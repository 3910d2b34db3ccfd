/*
 * Checks SmartCmd's SSP framing against values worked out independently: the CRC, the plain SYNC
 * and POLL frames, 0x7F stuffing and its removal, the Diffie-Hellman key exchange, and encrypted
 * commands and replies. The aes helper builds a JCE cipher from an SSPKeys pair, so the tests can
 * encrypt or read packets without SmartCmd. keys supplies the fixed pair both sides use.
 * reEscapeChar turns a wire frame back into a packet before validCRC or decryption.
 */
package com.aldezo.selfpay.device.coin.change;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.aldezo.selfpay.util.CRCUtil;

import org.junit.Test;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/** SSP frames of the coin and note devices: 7F|SEQ|LEN|DATA|CRC, byte stuffing, key exchange, encrypted packets. */
public class SmartCmdTest {

    /**
     * Turns int literals into bytes, so values above 0x7F can be written without casts.
     */
    static byte[] b(int... v) {
        byte[] r = new byte[v.length];
        for (int i = 0; i < v.length; i++) r[i] = (byte) v[i];
        return r;
    }

    static SSPKeys keys() {
        SSPKeys k = new SSPKeys();
        // Fixed sample keys, so the test's own cipher and SmartCmd use the same 16-byte key.
        k.FixedKey = 0x0123456701234567L;
        k.KeyHost = 0x2F6A1C3BL;
        return k;
    }

    /** AES-128/ECB, key = fixed key then negotiated key, each as 8 little-endian bytes (SSP spec). */
    static Cipher aes(int mode, SSPKeys k) throws Exception {
        byte[] key = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN).putLong(k.FixedKey).putLong(k.KeyHost).array();
        // NoPadding, because encrypted SSP payloads are already padded to whole 16-byte blocks.
        Cipher c = Cipher.getInstance("AES/ECB/NoPadding");
        c.init(mode, new SecretKeySpec(key, "AES"));
        return c;
    }

    /** CRC-16 poly 0x8005 seed 0xFFFF (check value of "123456789" is 0xAEE7), low byte first; SYNC and POLL as in the spec. */
    @Test
    public void plainFrames() {
        assertEquals(0xAEE7, SmartCmd.cal_crc_loop_CCITT_A(9, 0, "123456789".getBytes(), SmartCmd.CRC_SSP_SEED, SmartCmd.CRC_SSP_POLY));
        // SYNC frame: start byte 0x7F, SEQ 0x80, LEN 1, command 0x11, then the CRC low byte 0x65
        // and high byte 0x82.
        assertArrayEquals(b(0x7F, 0x80, 0x01, 0x11, 0x65, 0x82), SmartCmd.creatCmdData(new SSPKeys(), false, 0, (byte) 0x80, SmartCmd.CMD_SYNC));
        assertArrayEquals(b(0x7F, 0x80, 0x01, 0x07, 0x12, 0x02), SmartCmd.creatCmdData(new SSPKeys(), false, 0, (byte) 0x80, SmartCmd.CMD_POLL));
    }

    /** Each 0x7F after the start byte is doubled on the wire and single again on receipt; the CRC covers the unstuffed bytes. */
    @Test
    public void byteStuffingAndCrcCheck() {
        byte[] wire = SmartCmd.creatCmdData(new SSPKeys(), false, 0, (byte) 0x80, SmartCmd.CMD_SET_INHIBITS, (byte) 0x7F, (byte) 0x00);
        // LEN counts the 3 unstuffed bytes; the data byte 0x7F goes out twice, and 2E 26 is the
        // CRC of 80 03 02 7F 00.
        assertArrayEquals(b(0x7F, 0x80, 0x03, 0x02, 0x7F, 0x7F, 0x00, 0x2E, 0x26), wire);
        byte[] packet = SmartCmd.reEscapeChar(wire);
        assertArrayEquals(b(0x7F, 0x80, 0x03, 0x02, 0x7F, 0x00, 0x2E, 0x26), packet);
        assertTrue(SmartCmd.validCRC(packet));
        // Changing one data byte must make validCRC fail.
        packet[5] = 0x01;
        assertFalse(SmartCmd.validCRC(packet));
    }

    /** Diffie-Hellman: the host key equals the key the device derives from the host's intermediate key. */
    @Test
    public void keyExchangeAgreesWithDevice() {
        SSPKeys keys = new SSPKeys();
        assertTrue(SmartCmd.initiateSSPHostKeys(keys));
        assertTrue(keys.Generator > keys.Modulus);
        BigInteger g = BigInteger.valueOf(keys.Generator), n = BigInteger.valueOf(keys.Modulus), slave = BigInteger.valueOf(987654321L);
        // The host's intermediate key must equal g^HostRandom mod n.
        assertEquals(g.modPow(BigInteger.valueOf(keys.HostRandom), n).longValue(), keys.HostInter);
        // The device side is played with the secret 987654321: its intermediate key is g^secret
        // mod n.
        keys.SlaveInterKey = g.modPow(slave, n).longValue();
        assertTrue(SmartCmd.createSSPHostEncryptionKey(keys));
        // Both sides reach g^(HostRandom x secret) mod n, so the host key equals HostInter^secret
        // mod n.
        assertEquals(BigInteger.valueOf(keys.HostInter).modPow(slave, n).longValue(), keys.KeyHost);
    }

    /** An encrypted command is 7F|SEQ|LEN|7E|AES(eLEN|eCOUNT LE|DATA|padding|eCRC)|CRC, readable with the spec's key. */
    @Test
    public void encryptedCommand() throws Exception {
        SSPKeys keys = keys();
        // An encrypted POLL with count 0x01020305 and SEQ 0x90.
        byte[] packet = SmartCmd.reEscapeChar(SmartCmd.creatCmdData(keys, true, 0x01020305, (byte) 0x90, SmartCmd.CMD_POLL));
        assertTrue(SmartCmd.validCRC(packet));
        // LEN 17 is the 0x7E byte plus one 16-byte block, giving 4 + 16 + 2 = 22 bytes in all.
        assertArrayEquals(b(0x7F, 0x90, 17, 0x7E), Arrays.copyOf(packet, 4));
        assertEquals(22, packet.length);
        byte[] clear = aes(Cipher.DECRYPT_MODE, keys).doFinal(packet, 4, 16);
        // The decrypted block starts with eLEN 1, then the count little-endian as 05 03 02 01,
        // then POLL 0x07.
        assertArrayEquals(b(1, 0x05, 0x03, 0x02, 0x01, 0x07), Arrays.copyOf(clear, 6));
        // The last two bytes of the block are the CRC of the first 14.
        assertArrayEquals(CRCUtil.updateCRC(Arrays.copyOf(clear, 14)), Arrays.copyOfRange(clear, 14, 16));
    }

    /** A device's encrypted reply (two AES blocks) decodes to the plain packet 7F|SEQ|LEN|DATA|CRC. */
    @Test
    public void encryptedReplyDecodes() throws Exception {
        SSPKeys keys = keys();
        // With 12 data bytes, 1 + 4 + 12 + 2 = 19 clear bytes are padded to two blocks, 32 bytes.
        byte[] data = b(0xF0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11);
        byte[] clear = new byte[32];
        clear[0] = (byte) data.length;
        clear[1] = 9;
        System.arraycopy(data, 0, clear, 5, data.length);
        System.arraycopy(CRCUtil.updateCRC(Arrays.copyOf(clear, 30)), 0, clear, 30, 2);
        byte[] reply = new byte[38];
        // LEN 33 is 0x7E plus 32 encrypted bytes; the outer CRC covers SEQ through the end of the
        // encrypted data.
        System.arraycopy(b(0x7F, 0x80, 33, 0x7E), 0, reply, 0, 4);
        System.arraycopy(aes(Cipher.ENCRYPT_MODE, keys).doFinal(clear), 0, reply, 4, 32);
        System.arraycopy(CRCUtil.updateCRC(Arrays.copyOfRange(reply, 1, 36)), 0, reply, 36, 2);
        assertTrue(SmartCmd.validCRC(reply));
        // The expected result is the same data framed plain with SEQ 0x80 and its own CRC.
        byte[] plain = SmartCmd.reEscapeChar(SmartCmd.creatCmdData(new SSPKeys(), false, 0, (byte) 0x80, data[0], Arrays.copyOfRange(data, 1, 12)));
        assertArrayEquals(plain, SmartCmd.decryptCmdData(keys, reply));
    }

    /** A reply whose encrypted part is not whole AES blocks cannot be decrypted, and is refused rather than read as plain. */
    @Test
    public void undecryptableReplyIsRefused() {
        byte[] reply = new byte[15];
        // LEN 10 is 0x7E plus 9 bytes, which is not a whole 16-byte block.
        System.arraycopy(b(0x7F, 0x80, 10, 0x7E, 2, 0, 0, 0, 0, 0xF0, 0x01), 0, reply, 0, 11);
        System.arraycopy(CRCUtil.updateCRC(Arrays.copyOfRange(reply, 1, 13)), 0, reply, 13, 2);
        assertTrue(SmartCmd.validCRC(reply));
        // Refused with null, rather than returning the bytes read as a plain packet.
        assertNull(SmartCmd.decryptCmdData(keys(), reply));
    }
}
