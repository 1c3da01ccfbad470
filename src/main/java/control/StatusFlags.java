/*
 * Packs eight static boolean flags into one integer, with bit0 as the lowest bit. pack must be
 * called after the flags change, because packed is not updated otherwise.
 */
package control;

public class StatusFlags {

    public static class BitFlags {
        public static boolean bit0=false;
        public static boolean bit1=false;
        public static boolean bit2=false;
        public static boolean bit3=false;
        public static boolean bit4=false;
        public static boolean bit5=false;
        public static boolean bit6=false;
        public static boolean bit7=false;
    }

    public static class FlagPacker {
        public static BitFlags bits = new BitFlags();
        public static int packed = 0;// 计算合并后的数值
        public static void pack() {
            // Example: bit0 and bit3 set give 1 | 8 = 9; all eight set give 255.
            packed = (bits.bit0? (1<<0) : 0)
                    | (bits.bit1? (1<<1) : 0)
                    | (bits.bit2? (1<<2) : 0)
                    | (bits.bit3? (1<<3) : 0)
                    | (bits.bit4? (1<<4) : 0)
                    | (bits.bit5? (1<<5) : 0)
                    | (bits.bit6? (1<<6) : 0)
                    | (bits.bit7? (1<<7) : 0);
        }
    }
}
