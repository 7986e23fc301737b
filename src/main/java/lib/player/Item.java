package lib.player;

import java.util.Date;

/**
 * Plain media fields shared by MediaBase; duration is in milliseconds.
 */
public class Item {
    public String id;
    public String title;
    public String type;
    public String thumbnail;
    public String description;
    public String tags;
    public Date date;
    public long duration;
}
