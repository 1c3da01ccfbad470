/*
 * Checks the native frame builders and the parser in libcrc16 through CRC16 against crc() here, a
 * bitwise CRC-16/MODBUS (start 0xFFFF, reflected polynomial 0xA001). Every frame starts with 0xFA
 * and ends its checked part with the CRC, low byte first. A status frame with a bad CRC or header
 * gives null and leaves the ResponseInfo as it was.
 */
package control;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.tortador.mr100.model.ResponseInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The frame rules of libcrc16: CRC-16/MODBUS, header and trailer, sequence counters, status frames checked. */
@RunWith(RobolectricTestRunner.class)
public class CRC16Test {
    static {
        // Loaded once per class; without libcrc16 on java.library.path no test here can start.
        System.loadLibrary("crc16");
    }

    static int crc(byte[] b, int len) {
        int crc = 0xFFFF;
        for (int i = 0; i < len; i++) {
            crc ^= b[i] & 0xFF;
            for (int k = 0; k < 8; k++) crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0xA001 : crc >>> 1;
        }
        return crc;
    }

    @Test
    public void controlAndGpsFramesCarryHeaderSequenceValuesAndCrc() {
        // ctrlSeq is shared static state that rises by one per control frame, so the test reads it
        // first instead of assuming a value.
        int seq = CRC16.ctrlSeq;
        byte[] a = CRC16.getControlBytes(0x21, 128, -5, 7, -60, 32, 33);
        byte[] b = CRC16.getControlBytes(0, 128, 0, 0, 0, 32, 33);
        assertEquals(13, a.length);
        // Header 0xFA, type 1, the sequence, then the seven arguments as single bytes, so 128
        // becomes (byte) -128.
        assertArrayEquals(new byte[] {(byte) 0xFA, 1, (byte) seq, 0x21, (byte) 128, -5, 7, -60, 32, 33}, java.util.Arrays.copyOf(a, 10));
        assertEquals((byte) (seq + 1), b[2]);
        assertEquals(seq + 2, CRC16.ctrlSeq);
        // CRC over bytes 0..9, stored little-endian in bytes 10 and 11; byte 12 stays 0.
        assertEquals(crc(a, 10), (a[10] & 0xFF) | (a[11] & 0xFF) << 8);
        assertEquals(0, a[12]);

        byte[] g = CRC16.getGpsBytes(22.5, -113.25, (short) 375, 1);
        assertEquals(17, g.length);
        // 22.5 is sent as 22.5 × 10^7 = 225000000, a little-endian int in bytes 3..6. The top byte
        // is left unmasked so the sign survives, as in -113.25 → -1132500000.
        assertEquals(225000000, (g[3] & 0xFF) | (g[4] & 0xFF) << 8 | (g[5] & 0xFF) << 16 | g[6] << 24);
        assertEquals(-1132500000, (g[7] & 0xFF) | (g[8] & 0xFF) << 8 | (g[9] & 0xFF) << 16 | g[10] << 24);
        assertEquals(375, (g[11] & 0xFF) | (g[12] & 0xFF) << 8);
        assertEquals(1, g[13]);
        assertEquals(crc(g, 14), (g[14] & 0xFF) | (g[15] & 0xFF) << 8);
    }

    @Test
    public void statusFrameIsCheckedAndFillsResponseInfo() {
        // Bytes 1-2 hold battery 0x0320 = 800. 0x28 sets bits 3 and 5 (take-off, landed). 0x4E
        // sets bits 1-3 and 6. 0x2A = 42 gives armed 42 & 3 = 2 and 42 >> 2 = 10 satellites.
        byte[] f = {(byte) 0xFA, 0x20, 0x03, 0x28, 0x4E, 0x2A, 40, 55, 3, 0, 0};
        int c = crc(f, 9);
        f[9] = (byte) c;
        f[10] = (byte) (c >> 8);
        ResponseInfo info = new ResponseInfo();
        assertSame(info, CRC16.getResponseByte(info, f, 11));
        assertEquals(800, info.getBatVal());
        assertTrue(info.isTakeoff() && info.isLanded() && !info.isLowBat() && !info.isRote360());
        assertTrue(info.isGpsInitOk() && info.isMagInitOk() && info.isInsInitOk() && !info.isBaroInitOk());
        assertTrue(!info.isGpsFine() && !info.isInsCalib() && info.isMagXYCalib() && !info.isMagZCalib());
        assertEquals(2, info.getArmed());
        assertEquals(10, info.getGpsNum());
        assertEquals(40, info.getCalibProgress());
        assertEquals(55, info.getAltitude());
        assertEquals(3, info.getDistance());

        byte[] corrupt = f.clone();
        // One changed byte breaks the CRC.
        corrupt[6] = 41;
        assertNull(CRC16.getResponseByte(info, corrupt, 11));
        byte[] header = f.clone();
        header[0] = 0x55;
        assertNull(CRC16.getResponseByte(info, header, 11));
        // The rejected frames left info as the first parse filled it.
        assertEquals(40, info.getCalibProgress());
    }
}
