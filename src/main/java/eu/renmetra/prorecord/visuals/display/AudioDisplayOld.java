/*
 * Reads a WAV-style file past its header in 4096-byte chunks and turns it into two lists of
 * display heights: one loudness value per column and, when an FFT resolution is given, FFT
 * magnitudes. Each chunk yields one rounded dB value and, from its first channel, running averages
 * over groups of samples that become the FFT input. After reading, the dB values are averaged down
 * to the loudness width and both lists are scaled to their pixel heights. processFile clears and
 * refills the same two lists on each call, and the getters hand out those live lists.
 */
package eu.renmetra.prorecord.visuals.display;

import android.content.Context;
import android.graphics.Point;

import com.garvidex.basetools.Logger;

import eu.renmetra.prorecord.core.FileManager;
import eu.renmetra.prorecord.core.FileManagerStateException;
import eu.renmetra.prorecord.effectsprocessing.effects.Effect;
import eu.renmetra.prorecord.effectsprocessing.effects.EffectsHelper;
import eu.renmetra.prorecord.recorder.SignalPower;
import eu.renmetra.prorecord.recorder.WaveFormat;

import org.apache.commons.math3.complex.Complex;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class AudioDisplayOld 
{
    protected Context context;
    protected Point fttResolution;
    protected Point loudnessResolution;
    protected List<Short> fttDisplayData;
    protected List<Short> loudnessDisplayData;
    /**
     * Bottom of the dB range as a positive number: silence is recorded as -92 dB and loudness
     * heights are measured up from that level.
     */
    protected static int MIN_DECIBELS_VALUE = 92;

    public AudioDisplayOld(Context context, Point fftResolution, Point loudnessResolution)
    {
        this.context = context;
        this.fttResolution = fftResolution;
        this.loudnessResolution = loudnessResolution;
        this.fttDisplayData = new ArrayList<>();
        this.loudnessDisplayData = new ArrayList<>();
    }

    /**
     * The effect parameter is not read here. FileManagerStateException and IOException are printed
     * and swallowed, so the lists can be left partly filled.
     */
    public void processFile(String sourceFile, Effect effect)
    {
        short[] dataShort;
        int noOfSamples;
        short[] dataShortMono;
        FileManager fmIn = FileManager.getInstance(context, sourceFile, 100);
        // Sets the FFT group size below.
        noOfSamples = getNumOfSamples(fmIn.getFileSize());
        ByteBuffer fileBuffer = ByteBuffer.allocateDirect(4096);
        fttDisplayData.clear();
        loudnessDisplayData.clear();
        List<Short> rawData = new ArrayList<>();
        List<Complex> fftToProcess = new ArrayList();
        int averagePart = 0;

        try
        {
            fmIn.openFileForRead(fileBuffer);
            fmIn.position(WaveFormat.HEADER_SIZE);
            int readed = 0;
            // These counters live outside the read loop, so a group of samples can straddle two
            // chunks.
            int sumowanychFtt = 0;
            int sumaFtt = 0;
            while(readed > -1)
            {
                fileBuffer.clear();
                readed = fmIn.channelRead(fileBuffer);
                // flip limits the buffer to the bytes just read, so get copies exactly readed
                // bytes.
                fileBuffer.flip();
                if(readed > -1)
                {
                    byte b[] = new byte[readed];
                    fileBuffer.get(b);
                    dataShort = EffectsHelper.convertByteToShort(b);
                    // One dB value per chunk, so rawData gets one entry per read.
                    double result = SignalPower.calculatePowerDb(dataShort, 0, dataShort.length);
                    // Silence is negative infinity, shown at the bottom of the range.
                    if (result == Double.NEGATIVE_INFINITY) result = -MIN_DECIBELS_VALUE;
                    rawData.add((short) Math.round(result));
                    int fftRes = 128;

                    // Take every other sample (one channel of the interleaved stereo data)
                    dataShortMono = new short[dataShort.length / 2];
                    int i = 0;
                    int j = 0;
                    while (i < dataShort.length) {
                        dataShortMono[j++] = dataShort[i];
                        i += 2;
                    }

                    if (fttResolution != null) {
                        // Group size chosen so the whole file gives about 128 averages; for
                        // example, 1,280,000 samples gives groups of 10,000. Fewer than 64 samples
                        // rounds to 0, and then no FFT input is produced.
                        int iloscFtt = Math.round((float) noOfSamples / fftRes);
                        i = 0;
                        // Adds mono samples to the open group until it is full; a full group
                        // becomes one real-valued FFT input, and the counters restart for the next
                        // group.
                        while (i < dataShortMono.length && sumowanychFtt < iloscFtt) {
                            sumowanychFtt++;
                            sumaFtt += dataShortMono[i++];
                            if (sumowanychFtt == iloscFtt) {
                                averagePart++;
                                fftToProcess.add(new Complex((double) sumaFtt / sumowanychFtt, 0.0d));
                                sumowanychFtt = 0;
                                sumaFtt = 0;
                            }
                        }
                    }
                }
            }
            fmIn.closeFile();
            for(int i = 0; i < rawData.size(); i++)
            {
            }
            Logger.log("ContentValues", "raw data: " + rawData.toString());
            int sumowanych = 0;
            int suma = 0;

            // Columns per dB value. Each step advances i and emits the averaged pending values
            // whenever round(i * ratio) passes the last column emitted, so several values merge
            // per column when rawData is longer than the width. With 4 values and width 8 the
            // ratio is 2, so each value becomes its own column, giving 4 columns, not 8.
            float ratio = (float) loudnessResolution.x / rawData.size();
            int j = 0;
            int i = 0;
            int lastJ = 0;
            while (j < rawData.size())
            {
                sumowanych++;
                suma += rawData.get(j++);
                if (Math.round(++i * ratio) > lastJ)
                {
                    lastJ = Math.round(i * ratio);
                    loudnessDisplayData.add((short) Math.round((double) suma / sumowanych));
                    sumowanych = 0;
                    suma = 0;
                }
            }


            Logger.log("ContentValues", loudnessDisplayData.toString());
            Logger.log("ContentValues", "Loudness Size: " + loudnessDisplayData.size());

            if (fttResolution != null)
            {
                Complex fftData[] = new Complex[fftToProcess.size()];
                for (i = 0; i < fftToProcess.size(); i++)
                {
                    fftData[i] = fftToProcess.get(i);
                }
                // The FFT runs over the group averages in file order; each result's magnitude is
                // rounded to a short below.
                Complex res[] = FFT.fft(fftData);
                for (Complex item : res)
                {
                    fttDisplayData.add((short) Math.round(item.abs()));
                }
            }
                Logger.log("ContentValues", fttDisplayData.toString());
                Logger.log("ContentValues", "FFT size: " + fttDisplayData.size());

            // Maps the range -92..0 dB onto 0..loudnessResolution.y; with y 30, -46 dB becomes
            // round(46 * 30 / 92) = 15.
            float ratioLoudness = (float) loudnessResolution.y / MIN_DECIBELS_VALUE;
            for(i = 0; i < loudnessDisplayData.size(); i++)
            {
                loudnessDisplayData.set(i, (short) Math.round((loudnessDisplayData.get(i) + MIN_DECIBELS_VALUE) * ratioLoudness));
            }

            // fttNormalized for display
            if (fttResolution != null)
            {
                int avePRiorFftAdjust = 0;
                if (fttDisplayData.size() >= 2)
                {
                    // Copying bin 1 over bin 0 happens before the average is taken, so bin 0's own
                    // value does not affect the scaling.
                    fttDisplayData.set(0, fttDisplayData.get(1));
                }
                for(i = 0; i < fttDisplayData.size(); i++)
                {
                    avePRiorFftAdjust += fttDisplayData.get(i);
                }
                avePRiorFftAdjust = Math.round((float) avePRiorFftAdjust / fttDisplayData.size());
                Logger.log("ContentValues", "AVE: " + avePRiorFftAdjust);
                // Scaling puts the average magnitude exactly at fttResolution.y, so above-average
                // bins hit the clip: with an average of 50 and a height of 100, a bin of 80
                // becomes 160 and is clipped to 100.
                float ratioFtt = (float) fttResolution.y / avePRiorFftAdjust;
                for(i = 0; i < fttDisplayData.size(); i++) {
                    int value = Math.round(fttDisplayData.get(i) * ratioFtt);
                    if (value > fttResolution.y) {
                        value = fttResolution.y;
                    }
                    fttDisplayData.set(i, (short) value);
                }
            }


            Logger.log("ContentValues", "Po normalizacji do wyswietlenia");
            Logger.log("ContentValues", loudnessDisplayData.toString());
            Logger.log("ContentValues", fttDisplayData.toString());

        } catch (FileManagerStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Bytes after the header divided by 4, truncated; a data part of 4002 bytes gives 1000.
     */
    protected int getNumOfSamples(long fileSize)
    {
        return (int)((fileSize - WaveFormat.HEADER_SIZE) / 4);
    }

    /**
     * Mean as a double, summed in a long so no array of shorts can overflow the sum; an empty
     * array gives NaN (0.0 / 0).
     */
    protected double srednia(short in[])
    {
        long suma = 0;
        for (int i = 0; i < in.length; i++)
        {
            suma += in[i];
        }
        return (double) suma / in.length;
    }

    /**
     * Returns the field itself, so a later processFile clears and refills the list the caller
     * holds.
     */
    public List<Short> getFttDisplayData()
    {
        return fttDisplayData;
    }

    public List<Short> getLoudnessDisplayData()
    {
        return  loudnessDisplayData;
    }


}
