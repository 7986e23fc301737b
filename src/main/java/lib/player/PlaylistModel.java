package lib.player;

/**
 * Plain playlist fields shared by PlaylistBase.
 */
public class PlaylistModel
{
    public String id;
    public String title;
    public String thumbnail;
}
