/*
 * Turns an HLS playlist URL into media entries. M3U8Parser parses the playlist on a background
 * thread. For a master playlist, each variant URL is passed to ContentTypeRequester one at a time
 * and titled with its resolution; for any other playlist, the original URL itself becomes the
 * single entry. The result reaches the caller through a TaskCompletionSource, which also carries
 * parse errors.
 */
package com.rendatro.core;

import bolts.Task;
import bolts.TaskCompletionSource;

import com.iheartradio.m3u8.data.StreamInfo;
import com.rendatro.db.Media;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import lib.player.IMedia;

public class M3U8MediaResolver implements IMediaResolver {
    @Override
    public Task<List<IMedia>> resolve(String url) {
        final TaskCompletionSource<List<IMedia>> taskCompletionSource = new TaskCompletionSource<>();
        // Parsing opens a network stream, so the whole body runs on the bolts background executor
        // rather than the caller's thread.
        Task.callInBackground(()->{
            M3U8Parser m3U8Parser = new M3U8Parser(url);
            m3U8Parser.parse();

            // isMaster stays true unless an #EXTINF line was seen, so a playlist with no entries
            // at all also takes this branch and yields an empty list.
            if (m3U8Parser.isMaster) // m3u8 is master
            {
                List<IMedia> medias = new ArrayList<>();
                for (M3U8Parser.M3U8Info info : m3U8Parser.Infos) {
                    // waitForCompletion blocks the background thread until each request finishes.
                    // Variants are therefore resolved one at a time, only one continuation touches
                    // the list at once, and entries keep playlist order.
                    ContentTypeRequester.requestForMedia(info.url).continueWith(task -> {
                        Media m = task.getResult();
                        // Variants whose request gives no media are dropped; if every one fails,
                        // the result is an empty list, not null.
                        if (m != null) {
                            // The title is the resolution text from the stream tag, for example
                            // 512x288, or empty when the tag has none.
                            m.title(info.description);
                            medias.add(m);
                        }
                        return null;
                    }).waitForCompletion();
                }
                // Set only after the loop, so the caller never sees a partly filled list.
                taskCompletionSource.setResult(medias);
            } else {
                // This request is not waited on: the background call returns at once, and the task
                // completes later from the continuation with a one-element list or null.
                ContentTypeRequester.requestForMedia(url).continueWith(task -> {
                    if (task.getResult()!=null){
                        taskCompletionSource.setResult(new ArrayList<IMedia>(){{
                            add(task.getResult());
                        }});
                    }else {
                        taskCompletionSource.setResult(null);
                    }
                    return null;
                });
            }
            return null;
        }).continueWith(task -> {
            // A playlist that cannot be read faults the background call; pass that on.
            if (task.isFaulted()) taskCompletionSource.setError(task.getError());
            return null;
        });
        return taskCompletionSource.getTask();
    }

    /**
     * Formats the stream's resolution as width x height; for example, width 512 and height 288
     * give "512x288". Returns null when the info is null or has no resolution.
     */
    String parseResolution(StreamInfo streamInfo){
        String ret = null;
        if (streamInfo!=null) {
            if (streamInfo.hasResolution()){
                ret = String.format("%sx%s", streamInfo.getResolution().width, streamInfo.getResolution().height);

            }
        }
        return ret;
    }

    /** Trims each line and stops at the first blank line; the trailing newline is left out. */
    InputStream removeWhiteSpaces(final InputStream inputStream) {
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
        StringBuilder sb = new StringBuilder();
        String line;
        try {
            while ((line = bufferedReader.readLine()) != null) {
                if (line.trim().equals("")) {
                    break;
                }
                sb.append(line.trim() + "\n");
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        InputStream is = new ByteArrayInputStream(sb.toString().getBytes(), 0, sb.length() - 1);
        return new BufferedInputStream(is, sb.length() - 1);
    }

    /**
     * Returns a fixed master playlist, made of pairs of stream tags and variant URLs, as a byte
     * stream in the platform default charset.
     */
    InputStream stream(){
        String data = "#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=460560,CODECS=\"mp4a.40.5,avc1.420016\",RESOLUTION=512x288,NAME=\"380\"\n" +
                "http://proxy-30.sv6.dailymotion.com/sec(7459bff8bfe02f34af92c97f6d2dfe4f)/video/389/939/325939983_mp4_h264_aac.m3u8#cell=sv6&hls_heuristic=1&hls_startFragPrefetch=1&p2p=p5\n" +
                "#EXT-X-STREAM-INF:BANDWIDTH=460560,CODECS=\"mp4a.40.5,avc1.420016\",RESOLUTION=512x288,NAME=\"380\"\n" +
                "http://proxy-23.sv6.dailymotion.com/sec(7459bff8bfe02f34af92c97f6d2dfe4f)/video/389/939/325939983_mp4_h264_aac.m3u8#cell=sv6&hls_heuristic=1&hls_startFragPrefetch=1&p2p=p5\n" +
                "#EXT-X-STREAM-INF:BANDWIDTH=105040,CODECS=\"mp4a.40.5,avc1.42000b\",RESOLUTION=176x104,NAME=\"144\"\n" +
                "http://proxy-30.sv6.dailymotion.com/sec(8f396b9ea6149d4354c10add7b78cb92)/video/389/939/325939983_mp4_h264_aac_l2.m3u8#cell=sv6&hls_heuristic=1&hls_startFragPrefetch=1&p2p=p5\n" +
                "#EXT-X-STREAM-INF:BANDWIDTH=105040,CODECS=\"mp4a.40.5,avc1.42000b\",RESOLUTION=176x104,NAME=\"144\"\n" +
                "http://proxy-23.sv6.dailymotion.com/sec(8f396b9ea6149d4354c10add7b78cb92)/video/389/939/325939983_mp4_h264_aac_l2.m3u8#cell=sv6&hls_heuristic=1&hls_startFragPrefetch=1&p2p=p5\n" +
                "#EXT-X-STREAM-INF:BANDWIDTH=246440,CODECS=\"mp4a.40.5,avc1.42000d\",RESOLUTION=320x184,NAME=\"240\"\n" +
                "http://proxy-30.sv6.dailymotion.com/sec(be9815acc050f103b659d42850635d00)/video/389/939/325939983_mp4_h264_aac_ld.m3u8#cell=sv6&hls_heuristic=1&hls_startFragPrefetch=1&p2p=p5\n" +
                "#EXT-X-STREAM-INF:BANDWIDTH=246440,CODECS=\"mp4a.40.5,avc1.42000d\",RESOLUTION=320x184,NAME=\"240\"\n" +
                "http://proxy-23.sv6.dailymotion.com/sec(be9815acc050f103b659d42850635d00)/video/389/939/325939983_mp4_h264_aac_ld.m3u8#cell=sv6&hls_heuristic=1&hls_startFragPrefetch=1&p2p=p5\n" +
                "#EXT-X-STREAM-INF:BANDWIDTH=836280,CODECS=\"mp4a.40.2,avc1.64001f\",RESOLUTION=848x480,NAME=\"480\"\n" +
                "http://proxy-30.sv6.dailymotion.com/sec(008e7794f4b69f953e9713d4e1428c94)/video/389/939/325939983_mp4_h264_aac_hq.m3u8#cell=sv6&hls_heuristic=1&hls_startFragPrefetch=1&p2p=p5\n" +
                "#EXT-X-STREAM-INF:BANDWIDTH=836280,CODECS=\"mp4a.40.2,avc1.64001f\",RESOLUTION=848x480,NAME=\"480\"\n" +
                "http://proxy-23.sv6.dailymotion.com/sec(008e7794f4b69f953e9713d4e1428c94)/video/389/939/325939983_mp4_h264_aac_hq.m3u8#cell=sv6&hls_heuristic=1&hls_startFragPrefetch=1&p2p=p5\n" +
                "#EXT-X-STREAM-INF:BANDWIDTH=2149280,CODECS=\"mp4a.40.2,avc1.64001f\",RESOLUTION=1088x616,NAME=\"720\"\n" +
                "http://proxy-30.sv6.dailymotion.com/sec(9a89439b1f3470cdfb2197f954c2c594)/video/389/939/325939983_mp4_h264_aac_hd.m3u8#cell=sv6&hls_heuristic=1&hls_startFragPrefetch=1&p2p=p5\n" +
                "#EXT-X-STREAM-INF:BANDWIDTH=2149280,CODECS=\"mp4a.40.2,avc1.64001f\",RESOLUTION=1088x616,NAME=\"720\"\n" +
                "http://proxy-23.sv6.dailymotion.com/sec(9a89439b1f3470cdfb2197f954c2c594)/video/389/939/325939983_mp4_h264_aac_hd.m3u8#cell=sv6&hls_heuristic=1&hls_startFragPrefetch=1&p2p=p5";

        return new ByteArrayInputStream(data.toString().getBytes());
    }
}
