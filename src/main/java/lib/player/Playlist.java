/*
 * Plain IPlaylist holder whose getters read public fields directly; of the setters only thumbnail
 * and ix store their value, while id and title leave the fields unchanged.
 */
package lib.player;

import java.util.ArrayList;
import java.util.List;

public class Playlist implements IPlaylist
{

    public String _id;
    /**
     * The wildcard type lets a list of any IMedia subtype be assigned, and medias() hands back
     * that same list as a raw List.
     */
    public List<? extends IMedia> _medias = new ArrayList<IMedia>();
    public String _title;
    public String _thumbnail;
    public int _ix;

    @Override
    public int ix()
    {
        return _ix;
    }

    @Override
    public String id()
    {
        return _id;
    }

    @Override
    public void id(String id)
    {
    }

    @Override
    public String title()
    {
        return _title;
    }

    @Override
    public void title(String title)
    {
    }

    @Override
    public String thumbnail()
    {
        return _thumbnail;
    }

    @Override
    public void thumbnail(String thumbnail)
    {
        _thumbnail = thumbnail;
    }

    @Override
    public List medias()
    {
        return _medias;
    }

    @Override
    public void ix(int ix) {
        _ix = ix;
    }
}
