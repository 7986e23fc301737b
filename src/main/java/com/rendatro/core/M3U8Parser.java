/*
 * Downloads a playlist and collects its entries. Once a stream or #EXTINF tag has been seen, each
 * following line that is not one of those tags becomes an entry with an absolute URL and the
 * latest description. Any #EXTINF marks the playlist as not a master. Infos accumulates, so
 * calling parse twice on one instance appends the entries again.
 */
package com.rendatro.core;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class M3U8Parser {

    public List<M3U8Info> Infos= new ArrayList<>();
    public boolean isMaster = true;
    URL URL;
    InputStream inputStream;
    String url;
    Pattern patternDesc = Pattern.compile(".*RESOLUTION=([\\dx]+).*");

    public M3U8Parser(String url){
        this.url = url;
    }


    public List<M3U8Info> parse() throws IOException {
        try {
            URL = new URL(url);
            inputStream = URL.openStream();
        }catch (Exception ex){
            ex.printStackTrace();
            // Open failures are logged and rethrown, so the resolver's task faults instead of
            // getting a list.
            throw ex;
        }

        boolean found = false;
        String desc ="";
        String line;
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));

        try {
            while ((line = bufferedReader.readLine()) != null) {

                if (line.startsWith("#EXT-X-STREAM")) {
                    found = true;
                    desc = parseDescription(line);
                    continue;
                }

                if (line.startsWith("#EXTINF")) {
                    found = true;
                    isMaster= false;
                    desc = line;
                    continue;
                }

                // Lines before the first tag, such as the #EXTM3U header, are skipped.
                if (!found)
                    continue;

                M3U8Info dataInfo = new M3U8Info();
                dataInfo.url = line;
                dataInfo.url = parseUrl(dataInfo.url);
                dataInfo.description= desc;
                Infos.add(dataInfo);
            }
        }catch (IOException ex){
            // A read error midway is only logged, and the entries read so far are returned.
            ex.printStackTrace();
        } finally {
            bufferedReader.close();
        }

        return Infos;
    }

    /**
     * For example, a tag with RESOLUTION=512x288 gives "512x288"; a tag without RESOLUTION gives
     * an empty string.
     */
    String parseDescription(String line) {
        String ret = "";
        Matcher matcher = patternDesc.matcher(line);
        if (matcher.find()) {
            ret = matcher.group(1);
        }
        return ret;
    }

    /** parse urls that might be supplied with pathname only, like /dir1/dir2/file.jpg */
    String parseUrl(String url){
        if (!url.toLowerCase().startsWith("http")){
            if (url.startsWith("/")) {
                try {
                    URI uri = new URI(this.url);
                    // A rooted path keeps only the playlist URL's scheme and authority; if that
                    // URL fails to parse, the path is returned unchanged.
                    url = String.format("%s://%s%s", uri.getScheme(), uri.getRawAuthority(), url);
                }catch (URISyntaxException ex){
                    ex.printStackTrace();
                }
            }else {
                // A relative name replaces the last path segment, so low.m3u8 against
                // .../a/master.m3u8 gives .../a/low.m3u8.
                url = this.url.substring(0, this.url.lastIndexOf("/") + 1) + url;
            }
        }
        return url;
    }

    public class M3U8Info{
        public String description;
        public String url;
    }
}
