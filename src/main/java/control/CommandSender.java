/*
 * Builds control frames from the stick values held in H264Activity, mode and option bytes derived
 * from AppManager state, and the flag byte in FlagPacker.packed, then passes the bytes from
 * CRC16.getControlBytes to UdpSender. All entry points except sendFrame store the frame with
 * setPendingData; sendFrame hands it to submit instead. Flag setters first change one bit in
 * FlagPacker.bits and repack it, so the frame built right after carries the new flag.
 * setFlagAndSendTimed also posts a delayed message that clears the bit again and rebuilds the
 * frame through the handler.
 */
package control;

import android.os.Handler;
import android.os.Message;

import com.tortador.mr100.AppManager;
import com.tortador.mr100.app.H264Activity;

import control.StatusFlags.FlagPacker;

/**
 * Builds the control frame from the activity's current stick and mode values plus
 * FlagPacker.packed, and hands it to UdpSender. Every entry point recomputes the mode and option
 * bytes the same way.
 */
public class CommandSender {

    /**
     * Receives the flag index as msg.what from setFlagAndSendTimed. It clears that bit and
     * rebuilds the frame from the stick values current at that moment, not from those captured
     * when the flag was set.
     */
    private static Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            setFlag(msg.what, false);
            int mode = H264Activity.aileronTrim;

            // bits 7 and 6 of the mode byte and bit 7 of the option byte carry device state
            if (AppManager.getInstance().isMainCamera()) {
                mode = H264Activity.aileronTrim;
            } else {
                // Adding rather than OR-ing relies on aileronTrim keeping bits 6 and 7 clear.
                // Example: aileronTrim 3 on a secondary camera with live enabled gives 3 + 128 + 64
                // = 195.
                mode += 128;
            }

            if (AppManager.getInstance().isLiveEnabled()) {
                mode += 64;
            }

            int option = H264Activity.liftingTrim;
            if (AppManager.getInstance().isDualEnabled()) {
                // Bit 7 of the option byte marks dual mode; liftingTrim must keep that bit clear
                // for the addition to act as a set.
                option += 128;
            }

            // Clearing the bit before building is what removes the timed flag from the stream. If
            // the frame were built first, the set bit would stay in the pending frame.
            UdpSender.setPendingData(
                    CRC16.getControlBytes(
                            FlagPacker.packed,
                            H264Activity.throttleValue,
                            H264Activity.rollValue,
                            H264Activity.pitchValue,
                            (int) (H264Activity.yawValue * 0.6),
                            mode,
                            option));
        }
    };

    /**
     * Runs once on the main thread: this class then loads there, so the handler binds to the main
     * Looper, and the control stream starts with the current frame.
     */
    public static void init() {
        sendFrameAsync();
    }

    /**
     * Builds the same frame as sendFrameAsync, with flags unchanged, but passes it to
     * UdpSender.submit rather than setPendingData.
     */
    public static void sendFrame() {
        int mode = H264Activity.aileronTrim;
        if (AppManager.getInstance().isMainCamera()) {
            mode = H264Activity.aileronTrim;
        } else {
            mode += 128;
        }

        if (AppManager.getInstance().isLiveEnabled()) {
            mode += 64;
        }

        int option = H264Activity.liftingTrim;
        if (AppManager.getInstance().isDualEnabled()) {
            option += 128;
        }

        UdpSender.submit(
                CRC16.getControlBytes(
                        FlagPacker.packed,
                        H264Activity.throttleValue,
                        H264Activity.rollValue,
                        H264Activity.pitchValue,
                        (int) (H264Activity.yawValue * 0.6),
                        mode,
                        option));
    }

    /**
     * Rebuilds the pending frame with flags unchanged. Callers use it after a stick, trim or mode
     * value changes so that the next frame sent reflects the change.
     */
    public static void sendFrameAsync() {
        int mode = H264Activity.aileronTrim;

        if (AppManager.getInstance().isMainCamera()) {
            mode = H264Activity.aileronTrim;
        } else {
            mode += 128;
        }

        if (AppManager.getInstance().isLiveEnabled()) {
            mode += 64;
        }

        int option = H264Activity.liftingTrim;
        if (AppManager.getInstance().isDualEnabled()) {
            option += 128;
        }

        UdpSender.setPendingData(CRC16.getControlBytes(
                        FlagPacker.packed,
                        H264Activity.throttleValue,
                        H264Activity.rollValue,
                        H264Activity.pitchValue,
                        (int) (H264Activity.yawValue * 0.6), mode,
                        option)
        );
    }

    /**
     * Sets the flag at once and schedules it to be cleared after 1000 ms. Two calls less than a
     * second apart post two messages, so the bit clears about one second after the first call.
     */
    public static void setFlagAndSendTimed(int flagIndex) {
        setFlag(flagIndex, true);
        int mode = H264Activity.aileronTrim;

        if (AppManager.getInstance().isMainCamera()) {
            mode = H264Activity.aileronTrim;
        } else {
            mode += 128;
        }

        if (AppManager.getInstance().isLiveEnabled()) {
            mode += 64;
        }

        int option = H264Activity.liftingTrim;
        if (AppManager.getInstance().isDualEnabled()) {
            option += 128;
        }

        UdpSender.setPendingData(CRC16
                .getControlBytes(FlagPacker.packed, H264Activity.throttleValue,
                        H264Activity.rollValue, H264Activity.pitchValue,
                        (int) (H264Activity.yawValue * 0.6), mode,
                        option));
        // msg.what carries the flag index, and handleMessage passes it back to setFlag with false.
        handler.sendEmptyMessageDelayed(flagIndex, 1000);
    }

    /**
     * Sets or clears any flag index without a timer, so the bit keeps its value until another call
     * changes it.
     */
    public static void setFlagAndSend(int flagIndex, boolean flag) {
        setFlag(flagIndex, flag);
        int mode = H264Activity.aileronTrim;

        if (AppManager.getInstance().isMainCamera()) {
            mode = H264Activity.aileronTrim;
        } else {
            mode += 128;
        }

        if (AppManager.getInstance().isLiveEnabled()) {
            mode += 64;
        }

        int option = H264Activity.liftingTrim;
        if (AppManager.getInstance().isDualEnabled()) {
            option += 128;
        }

        UdpSender.setPendingData(CRC16.getControlBytes(
                FlagPacker.packed, H264Activity.throttleValue, H264Activity.rollValue,
                H264Activity.pitchValue, (int) (H264Activity.yawValue * 0.6), mode,
                option));
    }

    /**
     * Fixed to flag index 4. setFlagAndSend(4, flag) produces the same frame.
     */
    public static void setSurround(boolean flag) {
        setFlag(4, flag);
        int mode = H264Activity.aileronTrim;

        if (AppManager.getInstance().isMainCamera()) {
            mode = H264Activity.aileronTrim;
        } else {
            mode += 128;
        }

        if (AppManager.getInstance().isLiveEnabled()) {
            mode += 64;
        }

        int option = H264Activity.liftingTrim;
        if (AppManager.getInstance().isDualEnabled()) {
            option += 128;
        }

        UdpSender.setPendingData(CRC16.getControlBytes(
                FlagPacker.packed, H264Activity.throttleValue, H264Activity.rollValue,
                H264Activity.pitchValue, (int) (H264Activity.yawValue * 0.6), mode,
                option));
    }

    /**
     * Fixed to flag index 2. setFlagAndSend(2, flag) produces the same frame.
     */
    public static void setFollowMe(boolean flag) {
        setFlag(2, flag);
        int mode = H264Activity.aileronTrim;

        if (AppManager.getInstance().isMainCamera()) {
            mode = H264Activity.aileronTrim;
        } else {
            mode += 128;
        }

        if (AppManager.getInstance().isLiveEnabled()) {
            mode += 64;
        }

        int option = H264Activity.liftingTrim;
        if (AppManager.getInstance().isDualEnabled()) {
            option += 128;
        }

        UdpSender.setPendingData(CRC16.getControlBytes(
                FlagPacker.packed, H264Activity.throttleValue, H264Activity.rollValue,
                H264Activity.pitchValue, (int) (H264Activity.yawValue * 0.6), mode,
                option));
    }

    /**
     * Indices outside 0 to 7 change no bit, but FlagPacker.pack() still runs.
     */
    private static void setFlag(int flagIndex, boolean flag) {
        // Writes the value into the matching field of FlagPacker.bits. FlagPacker.packed, which
        // every frame build reads, changes only once pack() runs below.
        switch (flagIndex) {
            case 0:
                FlagPacker.bits.bit0 = flag;
                break;

            case 1:
                FlagPacker.bits.bit1 = flag;
                break;

            case 2:
                FlagPacker.bits.bit2 = flag;
                break;

            case 3:
                FlagPacker.bits.bit3 = flag;
                break;

            case 4:
                FlagPacker.bits.bit4 = flag;
                break;

            case 5:
                FlagPacker.bits.bit5 = flag;
                break;

            case 6:
                FlagPacker.bits.bit6 = flag;
                break;

            case 7:
                FlagPacker.bits.bit7 = flag;
                break;

            default:
                break;
        }

        // Each caller builds its frame after setFlag returns, so the repacked byte is already in
        // place when getControlBytes reads FlagPacker.packed.
        FlagPacker.pack();
    }
}
