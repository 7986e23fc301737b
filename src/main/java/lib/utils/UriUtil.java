package lib.utils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

public class UriUtil
{
    /**
     * The url's query parameters, names and values decoded. For example,
     * "http://a.b/watch?video_id=x%20y&t=5#top" gives {video_id: "x y", t: "5"}. A name without '='
     * maps to ""; a repeated name keeps its last value.
     */
    public static Map<String, String> getUrlMap(String url) throws UnsupportedEncodingException
    {
        Map<String, String> map = new HashMap<>();

        int q = url.indexOf('?');
        if (q < 0)
            return map;

        String query = url.substring(q + 1);
        int hash = query.indexOf('#');
        if (hash >= 0)
            query = query.substring(0, hash);

        for (String pair : query.split("&"))
        {
            if (pair.isEmpty())
                continue;
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            map.put(URLDecoder.decode(name, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
        }

        return map;
    }
}
