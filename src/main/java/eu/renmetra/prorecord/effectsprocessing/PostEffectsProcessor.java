/*
 * Runs an Effect over the audio data of a WAV file, either writing a processed copy or only
 * collecting per-block analysis results. Both processFile and analizeFile skip the fixed-size WAV
 * header and stream the body through one direct buffer, reading until the channel reports -1.
 * processFile first copies the header, then writes processed blocks after it, and finally rewrites
 * the header with the new audio length. generateTempFile supplies a fresh WAV path in a directory
 * that can serve as processFile's output.
 */
package eu.renmetra.prorecord.effectsprocessing;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;

import com.garvidex.basetools.Logger;

import eu.renmetra.prorecord.core.FileManager;
import eu.renmetra.prorecord.core.FileManagerStateException;
import eu.renmetra.prorecord.effectsprocessing.effects.Effect;
import eu.renmetra.prorecord.recorder.WaveFormat;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class PostEffectsProcessor {

    private static final String TAG = PostEffectsProcessor.class.getSimpleName();

    /**
     * Computed once for 44100 Hz mono 16-bit PCM; every stream buffer is eight times this size.
     */
    private int minBufferSize;
    private final Context context;

    public PostEffectsProcessor(Context context) {
        this.context = context;

        minBufferSize = AudioRecord.getMinBufferSize(
                Integer.parseInt("44100"),
                AudioFormat.CHANNEL_CONFIGURATION_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
    }

    /**
     * Returns null when createFile throws FileManagerStateException; the stack trace is printed
     * and the null path is still logged.
     */
    public String generateTempFile(String currentDir, int fileNameMode) {
        FileManager fmOut = FileManager.getInstance(context, currentDir, FileManager.MODE_DIR);

        // Stwórz plik tymczasowy
        String tmpOutput = null;
        try {
            tmpOutput = fmOut.createFile(FileManager.getNewName("tmp", "WAV", fileNameMode));
        } catch (FileManagerStateException e) {
            e.printStackTrace();
        }
        Logger.log(TAG, "Temp output: " + tmpOutput);

        return tmpOutput;
    }

    /**
     * przetwarza plik efektem i zapisuje plik + nagłówek z właściwą informacją o rozmiarze pliku
     */
    public void processFile(String sourceFile, String outputFile, Effect effect) {
        long inCounter = 0, outCounter = 0;
        FileManager fmIn = FileManager.getInstance(context, sourceFile, FileManager.MODE_FILE);
        FileManager fmOut = FileManager.getInstance(context, outputFile, FileManager.MODE_FILE);

        // The same buffer carries both the bytes read and the effect's output, so each processed
        // block must fit its capacity.
        ByteBuffer fileBuffer = ByteBuffer.allocateDirect(minBufferSize * 8);

        try {
            // Przepisz nagłówek pliku (44 bajty nagłówka WAV)
            ByteBuffer fileHeaderBuffer = ByteBuffer.allocateDirect(WaveFormat.HEADER_SIZE);
            // The header buffer is exactly HEADER_SIZE, so a single read copies only the header;
            // both files are closed and reopened afterwards for the body pass.
            fmIn.openFileForRead(fileHeaderBuffer);
            fmOut.openFileForWrite(fileHeaderBuffer);
            fmIn.channelRead(fileHeaderBuffer);
            fileHeaderBuffer.flip();
            fmOut.channelWrite(fileHeaderBuffer);
            fmIn.closeFile();
            fmOut.closeFile();

            fmIn.openFileForRead(fileBuffer);
            // Both channels start past the header so the copied header is not overwritten and
            // samples stay aligned with the source.
            fmIn.position(WaveFormat.HEADER_SIZE);
            fmOut.openFileForWrite(fileBuffer);
            fmOut.position(WaveFormat.HEADER_SIZE);
            int readBytes = 0;
            int dataWritten = 0;

            // Przepisz zawartość pliku
            while(readBytes > -1) {
                fileBuffer.clear();
                readBytes = fmIn.channelRead(fileBuffer);
                inCounter += readBytes;
                fileBuffer.flip();

                if (readBytes > -1) {
                    // The effect works on a byte array and may return a different length, so its
                    // output replaces the buffer contents before writing.
                    byte[] inputBytes= new byte[readBytes];
                    fileBuffer.get(inputBytes);
                    byte[] outputBytes = effect.applyEffect(inputBytes, 0, readBytes);
                    fileBuffer.clear();
                    fileBuffer.put(outputBytes);
                    fileBuffer.flip();
                    dataWritten = fmOut.channelWrite(fileBuffer);
                    outCounter += dataWritten;
                }
            }
            fmIn.closeFile();

            // Zapisz poprawne dane do nagłówka
            long audioLength = fmOut.getWrittenBytesSize();
            fmOut.closeFile();

            // The earlier write drained the buffer to its limit; flip sets position back to 0 with
            // the limit at the bytes read, rewinding to the copied header.
            fileHeaderBuffer.flip();
            byte[] fHeader = new byte[WaveFormat.HEADER_SIZE];
            for (int i=0; i<fHeader.length; i++)
                fHeader[i] = fileHeaderBuffer.get();
            WaveFormat wav = new WaveFormat();
            wav.updateAudioLength(fHeader, audioLength);
            // Overwrites the header at offset 0 so its length fields describe the processed body
            // instead of the source.
            fmOut.openAndWriteAtPos(0L, fHeader, 0, WaveFormat.HEADER_SIZE);
        } catch (FileManagerStateException e) {
            e.printStackTrace();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * analizuje plik podanym efektem, nie zapisując niczego na dysk
     * @param sourceFile - plik wejściowy
     * @param effect - obiekt z efektem
     * @return połączone wyniki analizy wszystkich bloków pliku
     */
    public List<Short> analizeFile(String sourceFile, Effect effect) {
        // Results are concatenated in file order; on FileManagerStateException or IOException the
        // stack trace is printed and whatever was collected so far is returned, never null.
        FileManager fmIn = FileManager.getInstance(context, sourceFile, FileManager.MODE_FILE);

        ByteBuffer fileBuffer = ByteBuffer.allocateDirect(minBufferSize * 8);
        List<Short> allResults = new ArrayList<Short>();
        try {
            fmIn.openFileForRead(fileBuffer);
            fmIn.position(WaveFormat.HEADER_SIZE);
            int readBytes = 0;
            // Analizuj zawartość wszystkich bloków
            while(readBytes > -1) {
                fileBuffer.clear();
                readBytes = fmIn.channelRead(fileBuffer);
                fileBuffer.flip();

                if (readBytes > -1) {
                    byte[] inputBytes = new byte[readBytes];
                    fileBuffer.get(inputBytes);
                    List<Short> results = effect.analize(inputBytes, 0, readBytes);
                    for (Short item : results)
                        allResults.add(item);
                }
            }
            fmIn.closeFile();
        } catch (FileManagerStateException e) {
            e.printStackTrace();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return allResults;
    }


    public void undoProcess() {
    }

    public void savePermanently() {
    }

}
