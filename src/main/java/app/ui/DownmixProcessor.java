/*
 * Folds 16-bit interleaved audio that has more channels than AppUi.maxChannelCount down to 6 or 2
 * channels. onConfigure builds a weight matrix with one row per output channel and one column per
 * input channel, then scales the rows down. queueInput applies that matrix to every whole frame.
 * matrix is shared state: onConfigure and onReset clear it, and queueInput relies on it being set.
 */
package app.ui;

import java.nio.ByteBuffer;

import androidx.media3.common.audio.AudioProcessor.AudioFormat;
import androidx.media3.common.audio.BaseAudioProcessor;

public final class DownmixProcessor extends BaseAudioProcessor {
    /**
     * Indexed as [output channel][input channel]. Null whenever no downmix applies.
     */
    public float[][] matrix;

    // Builds a mixing matrix that folds extra channels down to the allowed channel count.
    @Override public final AudioFormat onConfigure(AudioFormat input) {
        // Clearing first makes sure a stale matrix from an earlier format is never used. Any
        // unsupported combination returns AudioFormat.NOT_SET with matrix null.
        int maxChannels = AppUi.maxChannelCount;
        matrix = null;
        // Returning NOT_SET leaves the processor inactive, so audio that already fits, or that has
        // any encoding other than 2, passes through unchanged.
        if (input.encoding != 2 || input.channelCount <= maxChannels) return AudioFormat.NOT_SET;
        int channels = input.channelCount;
        if (maxChannels == 6 && (channels == 7 || channels == 8)) {
            matrix = new float[6][channels];
            for (int i=0;i<4;i++) matrix[i][i] = 1;
            // With 8 inputs, output 4 takes inputs 4 and 6 at 0.7071 each, and output 5 takes
            // inputs 5 and 7.
            if (channels == 8) { matrix[4][4] = .7071f; matrix[4][6] = .7071f; matrix[5][5] = .7071f; matrix[5][7] = .7071f; }
            else { matrix[4][4] = .7071f; matrix[5][4] = .7071f; matrix[4][5] = .7071f; matrix[5][6] = .7071f; }
        } else if (maxChannels == 2 && channels >= 3 && channels <= 8) {
            matrix=new float[2][channels]; matrix[0][0]=1;matrix[1][1]=1;
            // Example for 6 inputs: input 2 feeds both sides, start becomes 4, input 4 goes left
            // and input 5 goes right. For 4 inputs, inputs 2 and 3 alternate left and right.
            int start = channels == 4 ? 2 : 3;
            if (channels != 4) {
                matrix[0][2]=.7071f; matrix[1][2]=.7071f; if (channels >= 6) start=4;
            }
            if (channels == 7) { matrix[0][4]=0.49999037f; matrix[1][4]=0.49999037f; start=5; }
            for (int channel=start;channel<channels;channel++) matrix[(channel-start)%2][channel]=.7071f;
        }
        // Caps each row's weight sum at 1.5. A stereo row of 1 + .7071 + .7071 = 2.4142 gets scale
        // 0.6213; rows summing to 1.5 or less are unchanged.
        if(matrix!=null)for(float[] row:matrix){float sum=0;for(float v:row)sum+=v;float scale=Math.min(1,1.5f/sum);for(int i=0;i<row.length;i++)row[i]*=scale;}
        return matrix == null ? AudioFormat.NOT_SET : new AudioFormat(input.sampleRate, matrix.length, 2);
    }

    @Override public final void queueInput(ByteBuffer buffer) {
        // Integer division drops a trailing partial frame, which stays unconsumed in the buffer.
        int input = inputAudioFormat.channelCount, output = matrix.length, start = buffer.position(), frames = (buffer.limit()-start)/(input*2);
        ByteBuffer out = replaceOutputBuffer(frames*output*2);
        // Each output sample is the rounded weighted sum, clamped to the short range so loud mixes
        // saturate instead of wrapping.
        for(int frame=0;frame<frames;frame++){int source=start+frame*input*2;for(int channel=0;channel<output;channel++){float value=0;float[] weights=matrix[channel];for(int i=0;i<input;i++)if(weights[i]!=0)value+=weights[i]*buffer.getShort(source+i*2);out.putShort((short)Math.max(Short.MIN_VALUE,Math.min(Short.MAX_VALUE,Math.round(value))));}}
        buffer.position(start+frames*input*2); out.flip();
    }

    @Override public final void onReset() { matrix = null; }
}
