/*
 * Keeps a target, integer flags and a microsecond offset, and does one of two jobs depending on
 * which constructor filled it. As an event, it adds the offset and flags into per-period running
 * totals on a PlaybackStatsTracker. As a consumer, it turns a TimedCues group into a marshalled
 * Bundle and writes it as a single sample to a CueWriter's output. Each method casts target to the
 * type its matching constructor takes, so each must be used only with an object built through that
 * constructor.
 */
package app.player;

import app.player2.AdPeriodId;

import app.text.BundleConverter;
import app.text.CueWriter;
import app.text.TimedCues;

import app.util.Diagnostics;
import app.util.Event;
import app.util.ParsableBytes;
import app.util.ValueConsumer;

import androidx.media3.common.C;
import android.os.Bundle;
import android.os.Parcel;

import java.util.ArrayList;
import java.util.Collection;

public final class BundleSender implements Event, ValueConsumer {
    public final Object target;
    public final int flags;
    public final long offsetUs;

    public BundleSender(PayloadValue target, int flags, long offsetUs, long estimate) {
        this.target = target;
        this.flags = flags;
        this.offsetUs = offsetUs;
    }

    /**
     * Here the second argument becomes offsetUs, which is the base for the time of each sample
     * written by accept.
     */
    public BundleSender(CueWriter target, long un, int flags) {
        this.target = target;
        this.offsetUs = un;
        this.flags = flags;
    }

    @Override
    public void invoke(Object o1) {
        PlaybackStatsTracker listener = (PlaybackStatsTracker) o1;
        AdPeriodId mediaPeriodId = ((PayloadValue) target).periodId;
        // Without a period id there is no session key, so the event counts nothing.
        if (mediaPeriodId != null) {
            String windowMediaPeriodUid =
                    listener.sessions.sessionKey(((PayloadValue) target).timeline, mediaPeriodId);
            // A key seen for the first time starts from 0; e.g. a stored 500 plus an offsetUs of
            // 200 stores 700.
            Long currentUs = (Long) listener.longTotals.get(windowMediaPeriodUid);
            Long currentFlags = (Long) listener.intTotals.get(windowMediaPeriodUid);
            listener.longTotals.put(
                    windowMediaPeriodUid, (currentUs == null ? 0 : currentUs) + offsetUs);
            listener.intTotals.put(
                    windowMediaPeriodUid, (currentFlags == null ? 0 : currentFlags) + flags);
        }
    }

    @Override
    public void accept(Object o1) {
        TimedCues group = (TimedCues) o1;
        CueWriter element = (CueWriter) target;
        Diagnostics.checkNotNull(element.format);
        Collection list = group.cues;
        long positionUs = group.durationUs;
        // Each cue becomes one Bundle, and the list is sized up front to the number of cues.
        BundleConverter converter = new BundleConverter(1);
        ArrayList<Bundle> arrayList = new ArrayList<>(list.size());
        for (Object cue : list) {
            arrayList.add((Bundle) converter.apply(cue));
        }
        Bundle bundle = new Bundle();
        // The cue bundles go under key "c" and the group's duration under "d".
        bundle.putParcelableArrayList("c", arrayList);
        bundle.putLong("d", positionUs);
        // Marshalling the parcel yields the bytes that make up the sample; the parcel is recycled
        // once the byte array is in hand.
        Parcel parcel = Parcel.obtain();
        parcel.writeBundle(bundle);
        byte[] bytes = parcel.marshall();
        parcel.recycle();
        ParsableBytes dataOutputStream = element.scratch;
        // The writer's scratch buffer is pointed at these bytes so sampleData reads exactly
        // bytes.length of them.
        dataOutputStream.reset(bytes, bytes.length);
        element.output.sampleData(bytes.length, dataOutputStream);
        // Clearing the top bit keeps the sample flags non-negative; e.g. 0x80000001 becomes 1.
        int sampleFlags = flags & 0x7fffffff;

        long sampleOffsetUs = this.offsetUs;
        long us = group.startTimeUs;
        // An unset start time is allowed only when the format has no subsample offset
        // (Long.MAX_VALUE); the sample time is then offsetUs alone.
        if (us == C.TIME_UNSET) {
            Diagnostics.checkState(element.format.subsampleOffsetUs == Long.MAX_VALUE);
        } else {
            long subsampleOffsetUs = element.format.subsampleOffsetUs;
            // With no subsample offset the cue start is added to offsetUs; otherwise start plus
            // subsample offset replaces it. E.g. offsetUs 1000 and start 5000 give 6000, or 5200
            // with a subsample offset of 200.
            if (subsampleOffsetUs == Long.MAX_VALUE) {
                sampleOffsetUs += us;
            } else {
                sampleOffsetUs = us + subsampleOffsetUs;
            }
        }

        // The size matches the sampleData call above; the last two arguments are 0 and null.
        element.output.sampleMetadata(sampleOffsetUs, sampleFlags, bytes.length, 0, null);

    }
}
