// Stand-in for media3's libgav1 AV1 renderer (decoder-av1 is not served): its native decoder is not
// here, so it takes AV1 formats as unsupported and never builds a decoder.
package androidx.media3.decoder.av1;

import android.os.Handler;
import android.view.Surface;

import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MimeTypes;
import androidx.media3.decoder.CryptoConfig;
import androidx.media3.decoder.Decoder;
import androidx.media3.decoder.DecoderException;
import androidx.media3.decoder.DecoderInputBuffer;
import androidx.media3.decoder.VideoDecoderOutputBuffer;
import androidx.media3.exoplayer.RendererCapabilities;
import androidx.media3.exoplayer.video.DecoderVideoRenderer;
import androidx.media3.exoplayer.video.VideoRendererEventListener;

/**
 * Never decodes: AV1 gets an unsupported-subtype answer and createDecoder always throws, where
 * media3's renderer decodes AV1 through libgav1 when its native library loads.
 */
public class Libgav1VideoRenderer extends DecoderVideoRenderer {
    public Libgav1VideoRenderer(long allowedJoiningTimeMs, Handler eventHandler,
            VideoRendererEventListener eventListener, int maxDroppedFramesToNotify) {
        super(allowedJoiningTimeMs, eventHandler, eventListener, maxDroppedFramesToNotify);
    }

    @Override
    public String getName() {
        return "Libgav1VideoRenderer";
    }

    @Override
    public int supportsFormat(Format format) {
        return RendererCapabilities.create(MimeTypes.VIDEO_AV1.equals(format.sampleMimeType)
            ? C.FORMAT_UNSUPPORTED_SUBTYPE : C.FORMAT_UNSUPPORTED_TYPE);
    }

    @Override
    protected Decoder<DecoderInputBuffer, ? extends VideoDecoderOutputBuffer, ? extends DecoderException>
            createDecoder(Format format, CryptoConfig cryptoConfig) throws DecoderException {
        throw new DecoderException("libgav1 is not available");
    }

    @Override
    protected void renderOutputBufferToSurface(VideoDecoderOutputBuffer outputBuffer, Surface surface) {
    }

    @Override
    protected void setDecoderOutputMode(int outputMode) {
    }
}
