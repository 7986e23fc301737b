/*
 * Describes a playlist: id, title, thumbnail, an integer ix and its media items.
 */
package lib.player;

import java.util.List;

public interface IPlaylist{

    String id();

    void id(String value);

    String title();

    void title(String value);

    String thumbnail();

    void thumbnail(String value);

    int ix();

    void ix(int value);

    List<IMedia> medias();
}
