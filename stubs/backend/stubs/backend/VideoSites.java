// Stand-in for the video sites the app's search scrapes (com.rendatro.search: Fmovies, SolarMovie,
// _123Movies), which can't be had: served by the backend stand-in under /fmovies, /solarmovie and
// /123movies (R.string.*_host), each site's search page in the markup its scraper selects, searched
// over a small catalogue (stubs/, see README).
package stubs.backend;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import fi.iki.elonen.NanoHTTPD;
import fi.iki.elonen.NanoHTTPD.Response;

public class VideoSites {
    public static final String[] CATALOGUE = {
            "Big Buck Bunny", "Sintel", "Night of the Living Dead", "Tears of Steel", "Elephants Dream"};

    static boolean handles(String uri) {
        return uri.startsWith("/fmovies/") || uri.startsWith("/solarmovie/") || uri.startsWith("/123movies/");
    }

    /**
     * base is the server's address, e.g. "http://localhost:8089".
     */
    static Response page(String base, String uri, Map<String, List<String>> params) {
        String site = uri.substring(0, uri.indexOf('/', 1));
        String path = uri.substring(site.length());
        StringBuilder html = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"></head><body>");
        if (path.startsWith("/film/")) {
            for (String title : CATALOGUE) {
                if (path.equals("/film/" + slug(title) + ".html")) {
                    return html(html.append("<h1>").append(title).append("</h1></body></html>"));
                }
            }
        } else if (site.equals("/fmovies") && path.equals("/search")) {
            // Site-relative links: the scraper prepends its host.
            html.append("<div class=\"row movie-list\">");
            for (String title : find(Backend.param(params, "keyword"))) {
                String href = "/film/" + slug(title) + ".html";
                html.append("<div class=\"item\"><a class=\"poster\" href=\"").append(href).append("\"></a>")
                        .append("<a class=\"name\" href=\"").append(href).append("\">").append(title).append("</a></div>");
            }
            return html(html.append("</div></body></html>"));
        } else if (site.equals("/solarmovie") && path.startsWith("/search/") && path.endsWith(".html")
                || site.equals("/123movies") && path.startsWith("/movie/search/")) {
            // Absolute links on the entry's first child, the title in its title attribute.
            String query = path.substring(path.lastIndexOf('/') + 1).replace(".html", "");
            html.append("<div class=\"movies-list movies-list-full\">");
            for (String title : find(query)) {
                html.append("<div class=\"ml-item\"><a href=\"").append(base).append(site).append("/film/")
                        .append(slug(title)).append(".html\" title=\"").append(title).append("\">")
                        .append("<span>").append(title).append("</span></a></div>");
            }
            return html(html.append("</div></body></html>"));
        }
        return NanoHTTPD.newFixedLengthResponse(Response.Status.NOT_FOUND, NanoHTTPD.MIME_PLAINTEXT, "");
    }

    /**
     * The titles holding every word of the query ("+" counts as a space); none for an empty query.
     */
    static List<String> find(String query) {
        List<String> found = new ArrayList<>();
        String[] words = Backend.words(query).trim().split(" ");
        for (String title : CATALOGUE) {
            String name = " " + Backend.words(title) + " ";
            boolean ok = !words[0].isEmpty();
            for (String w : words) {
                ok &= name.contains(" " + w + " ");
            }
            if (ok) {
                found.add(title);
            }
        }
        return found;
    }

    static String slug(String title) {
        return Backend.words(title).trim().replace(' ', '-');
    }

    static Response html(StringBuilder html) {
        return NanoHTTPD.newFixedLengthResponse(Response.Status.OK, "text/html; charset=utf-8", html.toString());
    }
}
