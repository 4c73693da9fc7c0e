/*
 * Listens to the microphone for near-ultrasonic tones around 18.6–19.2 kHz and reports decoded
 * values through a listener. startScan launches a background task that opens a 44.1 kHz mono
 * 16-bit recorder, scales each buffer to doubles, runs an in-place real FFT and publishes a copy
 * of the spectrum to the main thread. stopScan clears a volatile flag that ends that loop, after
 * which the recorder is stopped and released. On the main thread each spectrum goes either to a
 * single-peak handler that reports a frequency held for a second, or to a five-band decoder that
 * turns the set of active bands into a 5-bit code and reports a code that dominates a half-second
 * window. Buffer size, sample rate and the array indices derived from them are set in the
 * background task before its first spectrum is published.
 */
package com.vallezo.myluckysound;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.AsyncTask;
import android.util.Log;

import edu.emory.mathcs.jtransforms.fft.DoubleFFT_1D;

import java.util.Arrays;

public class SoundRecordInterface
{
    private String mBufferResult;

    public static final int MLS_LAYERED_MODE = 0;
    public static final int MLS_SEQUENCE_MODE = 1;

    /**
     * Full-scale magnitude of a signed 16-bit sample, so dividing a sample by it yields a value in
     * [-1, 1).
     */
    private static final float MEAN_MAX = 32768;

    private int mSampleRate;
    private int low_index;
    private int up_index;
    private int neutral_index;
    private int index_18600;
    private int index_19000;
    /**
     * Replaced by the recorder's minimum buffer size in initAudioRecord and used both as samples
     * per read and as FFT length, so each spectrum array has BUFFER_SIZE entries of interleaved
     * real/imaginary values.
     */
    private int BUFFER_SIZE = 2048;
    private AudioRecord mAudioRecord;

    private RecordAudio mRecordTask;

    private DoubleFFT_1D mFFT;
    /**
     * Written by startScan/stopScan on the caller's thread and polled by the background loop,
     * hence volatile.
     */
    private volatile boolean mIsStarted;

    private OnValueChanged mOnValueChanged;

    /**
     * Candidate frequency for the single-peak handler; the two timestamps below measure how long
     * it has been held.
     */
    private long mCurrentFrequency;
    private long mInitialTimesTamp;
    private long mCurrentTimesTamp;

    private int mFrequencyBase;

    private final int FREQUENCY_UP = 199000;
    private final int FREQUENCY_LOW = 19500;
    private final int FREQUENCY_NEUTRAL = 19100;

    private static final String TAG = SoundRecordInterface.class.getName();

    private double measuredDecibel = 0.0;

    /**
     * Band-decoder state: values is a histogram indexed by code minus one (codes 1..31), count is
     * the number of frames in the current window, and timeStamp marks the window start.
     */
    int lastFrequency = 0;
    int count = 0;
    int[] values = new int[32];
    long timeStamp;
    /**
     * Chooses which handler onProgressUpdate feeds each spectrum to.
     */
    private boolean mMustUseSingleFrequency = false;

    public SoundRecordInterface(OnValueChanged listener)
    {
        super();
        mOnValueChanged = listener;
    }

    /**
     * Returns a recorder ready to start, or null when the size query reports an error,
     * construction throws IllegalArgumentException, or the recorder stays uninitialized.
     */
    public AudioRecord initAudioRecord()
    {
        int bufferSize = AudioRecord.getMinBufferSize(44100, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);

        if (bufferSize == AudioRecord.ERROR_BAD_VALUE)
        {
            Log.e(TAG, "ERROR (getMinBufferSize | ERROR_BAD_VALUE): attempted recording parameters are not supported by the hardware");
            return null;
        }

        else if (bufferSize == AudioRecord.ERROR)
        {
            Log.e(TAG, "ERROR (getMinBufferSize | ERROR): unable to query the hardware for its input properties");
            return null;
        }
        // Sample rate, buffer size and FFT are set before construction is attempted, so they
        // change even when null is returned.
        BUFFER_SIZE = bufferSize;
        mSampleRate = 44100;

        mFFT = new DoubleFFT_1D(bufferSize);

        try
        {
            AudioRecord audioRecord = new AudioRecord(MediaRecorder.AudioSource.DEFAULT, 44100, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, bufferSize);

            if (audioRecord.getState() == AudioRecord.STATE_UNINITIALIZED)
            {
                Log.e(TAG, "ERROR (getState | STATE_UNINITIALIZED): AudioRecord state is not successfully initialized");
                // An uninitialized recorder still holds native resources, so it is released before
                // giving up.
                audioRecord.release();
                return null;
            }
            else
            {
                return audioRecord;
            }

        }
        catch (IllegalArgumentException e)
        {
            Log.e(TAG, "ERROR (init AudioRecord): " + e);
        }
        return null;
    }

    /**
     * Finds the strongest entry from the 18600 Hz index upward and reports its frequency once it
     * has stayed within 30 Hz for at least one second; any other strong peak becomes the new
     * candidate and restarts timing.
     */
    private void handlingResultWithSingleFrequency(final double[] fftResult)
    {
        double maxValue = 0;
        int index = 0;
        double maxPower = 0;

        // Compares raw real and imaginary entries by absolute value rather than combined bin
        // magnitudes, and stops one short of the array end.
        for (int i = index_18600; i < fftResult.length - 1; i += 1)
        {
            if (Math.abs(fftResult[i]) > maxValue)
            {
                index = i;
                maxValue = Math.abs(fftResult[i]);
            }
        }
        maxPower = Math.abs(maxValue);
        // Threshold is in the scaled units produced by the capture loop, where samples span
        // roughly ±1000; weaker peaks leave candidate and timer untouched.
        if (maxPower > 120)
        {
            int freq = getFrequencyFromIndex(index);
            if (freq > mCurrentFrequency - 30 && freq < mCurrentFrequency + 30)
            {
                mCurrentTimesTamp = System.currentTimeMillis();
                if (mCurrentTimesTamp - mInitialTimesTamp >= 1000)
                { // valor ok
                    mOnValueChanged.onValueChanged(mCurrentFrequency);
                    // Resetting to 0 means the next strong peak (always at or above about 18600
                    // Hz) is never within 30 Hz of it, so a tone held continuously is reported
                    // again only after another full second.
                    mCurrentFrequency = 0;
                    mInitialTimesTamp = 0;
                    mCurrentTimesTamp = 0;
                }
            }
            else
            {// new frequency, restart timing
                mCurrentFrequency = freq;
                mInitialTimesTamp = System.currentTimeMillis();
            }
        }
    }

    /**
     * Decodes five tone bands 100 Hz apart, centered on 18800, 18900, 19000, 19100 and 19200 Hz,
     * into a 5-bit code, then reports a code that makes up more than 85% of the frames in a
     * half-second window.
     */
    private void handleResultWithNewAlgo2(double[] array) {
        // With a 4096-sample buffer, begin is (18770*4096/44100)*2 = 1743*2 = 3486, which maps
        // back through getFrequencyFromIndex to 18766 Hz; integer division rounds both ways down.
        int begin = convertFrequency(18770) * 2;
        int end = convertFrequency(19230) * 2;
        double abs;
        // Any absolute value beats -200, so peak is the true maximum of the range; an all-zero
        // range gives a limit of 0 and sets no bits.
        double peak = -200;
        for( int i=begin; i <= end; i++){
            abs = Math.abs(array[i]);
            if (abs > peak) peak = abs;
        }
        // Only entries above 30% of the local peak count, so a band is active when it is
        // comparable to the strongest tone rather than above a fixed level.
        double limit = peak * 0.3;
        double aux[] = new double[] { 0, 0, 0, 0, 0 };

        for( int i=begin; i <= end; i++){
            abs = Math.abs(array[i]);

            double frequency  = getFrequencyFromIndex(i);

            // Each band accepts ±30 Hz around its center; frequencies in the gaps between windows
            // set no bit even when strong.
            if (abs > limit){
                if (frequency >= 18770 && frequency <= 18830) aux[0] = Math.max(aux[0], abs);
                if (frequency >= 18870 && frequency <= 18930) aux[1] = Math.max(aux[1], abs);
                if (frequency >= 18970 && frequency <= 19030) aux[2] = Math.max(aux[2], abs);
                if (frequency >= 19070 && frequency <= 19130) aux[3] = Math.max(aux[3], abs);
                if (frequency >= 19170 && frequency <= 19230) aux[4] = Math.max(aux[4], abs);
            }
        }

        // each active band sets one bit of the code
        int currentFrequency = 0;

        // Tones at 18800 and 19000 Hz, for example, give 16 + 4 = 20.
        if (aux[0] > 0) currentFrequency += 16;
        if (aux[1] > 0) currentFrequency += 8;
        if (aux[2] > 0) currentFrequency += 4;
        if (aux[3] > 0) currentFrequency += 2;
        if (aux[4] > 0) currentFrequency += 1;

        if (currentFrequency > 0) {
            // The first detected frame after a reset restarts the window clock and clears the
            // histogram.
            if (lastFrequency == 0) {
                timeStamp = System.currentTimeMillis();
                for (int i = 0; i < values.length; i++) values[i] = 0;
                count = 0;
            }
            values[currentFrequency - 1]++;
            count++;
            lastFrequency = currentFrequency;
        }

        // timeStamp starts at 0, so the first frame triggers an immediate evaluation that only
        // resets the window.
        if (System.currentTimeMillis() - timeStamp >= 500) {
            int code = 0;
            for (int i = 0; i < values.length; i++) {
                // With 20 frames, 18 of code 5 gives 0.9 and selects 5, while 17 gives exactly
                // 0.85 and selects nothing; when count is 0 the ratio is NaN, the test fails and
                // code stays 0.
                if (1.0 * values[i] / count > 0.85) {
                    code = i + 1;
                    break;
                }
            }

            // Only codes 1..15 are reported, so any code with the 18800 Hz band active (16 and
            // above) is dropped.
            if (code > 0 && code < 0x10) {
                mOnValueChanged.onValueChanged(code);
            }

            // The window restarts every 500 ms even when nothing was detected, and clearing
            // lastFrequency lets the next detection restart the clock again.
            timeStamp = System.currentTimeMillis();
            lastFrequency = 0;
            for (int i = 0; i < values.length; i++) values[i] = 0;
            count = 0;
        }
    }

    private void handlingResultWithMaxValue(final double[] fftResult)
    {
        double maxValue = 0;
        int index = 0;
        double maxPower = 0;

        for (int i = index_19000; i < fftResult.length - 1; i += 1)
        {
            if (fftResult[i] > maxValue)
            {
                maxValue = fftResult[i];
                maxPower = Math.abs((fftResult[i] * fftResult[i]) + (fftResult[i + 1] * fftResult[i + 1]));
                index = i;
            }
        }
        int freq = getFrequencyFromIndex(index);

        if (maxPower > 0.5)
        {
            int low = Math.abs(freq - FREQUENCY_LOW);
            int up = Math.abs(freq - FREQUENCY_UP);
            int neutral = Math.abs(freq - FREQUENCY_NEUTRAL);

            if (neutral < low && neutral < up)
            {
                if (mCurrentFrequency != 0)
                {
                    frequencyChanged(0);
                }

            }
            else if (low < neutral && low < up)
            {
                if (mCurrentFrequency != 1)
                {
                    frequencyChanged(1);
                }

            }
            else if (up < low && up < neutral)
            {
                if (mCurrentFrequency != 2)
                {
                    frequencyChanged(2);
                }
            }
        }
    }

    /**
     * Spectrum arrays interleave real and imaginary parts, so entry index covers bin index/2; with
     * a 4096-sample buffer, index 3486 gives (3486*44100/4096)/2 = 37532/2 = 18766 Hz.
     */
    private int getFrequencyFromIndex(int index)
    {
        return (index * mSampleRate / BUFFER_SIZE) / 2;
    }

    private void frequencyChanged(long freq)
    {
        mCurrentFrequency = freq;
        mBufferResult = mBufferResult + (freq);
        checkDecimal();
    }

    private void checkDecimal()
    {
        if (mBufferResult.contains("012"))
        {
            int indexOfStart = mBufferResult.lastIndexOf("012");
            mBufferResult = "" + mBufferResult.substring(indexOfStart);
            if (indexOfStart + 22 <= mBufferResult.length())
            {
                String stringResult = mBufferResult.substring(indexOfStart + 3, mBufferResult.length());
                if (stringResult.length() == 20)
                {
                    int decimalValue = translateMessage(stringResult);
                    if (decimalValue > 0)
                    {
                        mOnValueChanged.onValueChanged(decimalValue);
                        mBufferResult = "" + mBufferResult.substring(indexOfStart + 23);
                        mFrequencyBase = -1;
                    }
                }
                else if (stringResult.length() > 20)
                {
                    mBufferResult = "";
                    mFrequencyBase = -1;
                }
            }
        }
    }

    private int translateMessage(String message)
    {
        if (message.startsWith("0"))
        {
            message = message.replaceAll("0", "");
            String number = "";
            String checkSumBinary = "";
            int messageNumber = -1;
            for (int i = 0; i < message.length(); i++)
            {
                if (i == message.length() - 3)
                {
                    messageNumber = Integer.parseInt(number, 2);
                    checkSumBinary = checkSumBinary + String.valueOf(Integer.parseInt(String.valueOf(message.charAt(i))) - 1);
                }
                else if (i == message.length() - 1 || i == message.length() - 2)
                {
                    checkSumBinary = checkSumBinary + String.valueOf(Integer.parseInt(String.valueOf(message.charAt(i))) - 1);
                }
                else
                {
                    number = number + String.valueOf(Integer.parseInt(String.valueOf(message.charAt(i))) - 1);
                }
            }
            if (messageNumber < 127)
            {
                int checkSum = Integer.parseInt(checkSumBinary, 2);
                int localChecksum = 0;
                for (int i = 0; i < number.length(); i++)
                {
                    localChecksum = localChecksum + Integer.parseInt(String.valueOf(number.charAt(i)));
                }
                if (localChecksum == checkSum)
                {
                    return messageNumber;
                }
            }
        }
        return -1;
    }

    private int translateMessageWithXor(String message)
    {
        if (message.startsWith("0"))
        {
            message = message.replaceAll("0", "");
            String number = "";
            int messageNumber = -1;
            int checkSum = 0;
            for (int i = 0; i < message.length(); i++)
            {
                if (i == message.length() - 1)
                {
                    messageNumber = Integer.parseInt(number, 2);
                    checkSum = Integer.parseInt(String.valueOf(message.charAt(i))) - 1;
                }
                else
                {
                    number = number + String.valueOf(Integer.parseInt(String.valueOf(message.charAt(i))) - 1);
                }
            }

            if (messageNumber < 255)
            {
                int localChecksum = Integer.parseInt(String.valueOf(number.charAt(0)));
                for (int i = 1; i < number.length(); i++)
                {
                    localChecksum = localChecksum ^ Integer.parseInt(String.valueOf(number.charAt(i)));
                }
                if (localChecksum == checkSum)
                {
                    return messageNumber;
                }
            }

        }
        return -1;
    }

    /**
     * Inverse of getFrequencyFromIndex but returning a bin number, which callers double to get an
     * array index; returns 0 before a sample rate is set so it never divides by zero.
     */
    private int convertFrequency(int freq)
    {
        return mSampleRate == 0 ? 0 : (freq * BUFFER_SIZE) / mSampleRate;
    }

    /**
     * Runs capture and FFT off the main thread and hands each spectrum to the main thread through
     * progress updates.
     */
    private class RecordAudio extends AsyncTask<Void, double[], Void>
    {
        @Override
        protected Void doInBackground(Void... params)
        {
            mAudioRecord = initAudioRecord();
            if (mAudioRecord == null)
            {
                Log.e(this.getClass().getName(), "couldn't initialize AudioRecord");
                return null;
            }
            // Computed only after initAudioRecord because they depend on the buffer size and
            // sample rate it sets.
            low_index = convertFrequency(FREQUENCY_LOW) * 2;
            up_index = convertFrequency(FREQUENCY_UP) * 2;
            neutral_index = convertFrequency(FREQUENCY_NEUTRAL) * 2;
            index_19000 = convertFrequency(18800) * 2;
            index_18600 = convertFrequency(18600) * 2;
            // Sentinel far from the monitored band, so the first strong peak always starts a new
            // candidate.
            mCurrentFrequency = 0xFFFF;

            short[] bufferAudio = new short[BUFFER_SIZE];
            double[] aux = new double[BUFFER_SIZE];

            try
            {
                mAudioRecord.startRecording();
            }
            catch (IllegalStateException e)
            {
                Log.e("Recording failed", e.toString());
            }
            while (mIsStarted)
            {
                int bufferReadResult = mAudioRecord.read(bufferAudio, 0, BUFFER_SIZE);
                // Zeroing first means a short read, or a negative error code, leaves the unread
                // tail silent instead of holding stale samples.
                Arrays.fill(aux, 0);
                for (int i = 0; i < BUFFER_SIZE && i < bufferReadResult; i++)
                {
                    // Scales each sample to roughly ±1000, the units the handlers' thresholds are
                    // written for.
                    aux[i] = ((double) bufferAudio[i] / (double) MEAN_MAX) * 1000;
                }
                // Transforms aux in place, so it must be refilled on every pass.
                mFFT.realForward(aux);
                // A copy is published because aux is overwritten on the next pass while the main
                // thread may still be reading it.
                publishProgress(aux.clone());
            }
            try
            {
                mAudioRecord.stop();
            }
            catch (IllegalStateException e)
            {
                Log.e("Stop failed", e.toString());
            }
            mAudioRecord.release();
            return null;
        }

        @Override
        protected void onProgressUpdate(double[]... values)
        {
            // Runs on the main thread, so the handlers and the listener they call do too.
            if (mMustUseSingleFrequency) {
                handlingResultWithSingleFrequency(values[0]);
            } else {
                handleResultWithNewAlgo2(values[0]);
            }
        }
    }

    /**
     * Only clears the flag; the loop exits after its current read returns, and the recorder is
     * stopped and released on the background thread.
     */
    public void stopScan()
    {
        mIsStarted = false;
    }

    public void startScan()
    {
        mBufferResult = "0";
        mIsStarted = true;
        // A new task is created on every start because an AsyncTask instance can be executed only
        // once.
        mRecordTask = new RecordAudio();
        mRecordTask.execute();
    }

    public boolean isStarted()
    {
        return mIsStarted;
    }

    public interface OnValueChanged
    {
        void onValueChanged(long value);
    }

    /**
     * Returns ten times log10 of power over the reference, halved; a zero reference gives
     * infinity, or NaN when the power is also zero.
     */
    private static double db2(final double real, final double imaginary, final double measuredDecibel)
    {
        return 10 * Math.log10((real * real + imaginary * imaginary) / measuredDecibel) / 2;
    }

    /**
     * Converts interleaved pairs to decibel values in place, packing them into consecutive slots
     * from index 1; since j stays below i, no slot is written before its pair is read.
     */
    static double[] convertToDb(double[] fft, double measuredDecibel)
    {
        fft[0] = db2(fft[0], 0, measuredDecibel);
        int j = 1;
        for (int i = 1; i < fft.length - 1; i += 2, j++)
        {
            fft[j] = db2(fft[i], fft[i + 1], measuredDecibel);
        }

        // After the loop j is length/2, so for length 8 (pairs at 1, 3 and 5) slot 4 gets the DC
        // value; slots above it keep their earlier contents.
        fft[j] = fft[0];

        return fft;
    }
}
