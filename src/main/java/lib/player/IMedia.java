/*
 * Describes a playable item through same-named getter and setter pairs; the player factory reads
 * id, type, duration and position to pick a player.
 */
package lib.player;

import java.util.Date;

public interface IMedia {

    String getPlayUri();

    String id();

    void id(String value);

    String type();

    void type(String value);


    String title();

    void title(String value);

    String subTitle();

    void subTitle(String value);

    String thumbnail();

    void thumbnail(String value);

    String description();

    long position();

    void position(long value);

    long duration();

    void duration(long value);

    Date date();
}
