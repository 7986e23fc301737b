/*
 * Keeps an ordered list of media together with a current position, _mediaIx, where -1 means none.
 * Adding, inserting, removing and reordering keep that position on the same media where possible,
 * clamp it into range and notify the OnChanged listeners when the list changes; the sorts restore
 * the position but do not notify. Media are matched by id(), which is how duplicates are rejected
 * and removals located. Four listener lists, each guarded by the object's lock, report changes,
 * refreshes and newly found media, while the id, title and thumbnail fields are inherited from
 * PlaylistModel.
 */
package lib.player;

import android.os.AsyncTask;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class PlaylistBase extends PlaylistModel implements IPlaylist
{
    public String id()
    {
        return id;
    }
    public void id(String id)
    {
    }

    public String title()
    {
        return null;
    }
    public void title(String title)
    {
    }

    public String thumbnail()
    {
        return null;
    }
    public void thumbnail(String thumbnail)
    {
        this.thumbnail = thumbnail;
    }

    /**
     * Returns the live list, so changes made through it bypass index tracking and listener
     * notification.
     */
    public List<IMedia> medias()
    {
        return Medias;
    }

    public int ix()
    {
        return _mediaIx;
    }
    public void ix(int ix)
    {
        _mediaIx = ix;
    }

    public PlaylistType Type;
    public List<IMedia> Medias = new ArrayList<>();
    /**
     * -1 means no current media; the insert, remove, reorder and sort methods keep it aligned with
     * the list.
     */
    protected int _mediaIx = -1;
    public PlaylistSettings PlaylistSettings = new PlaylistSettings();
    protected AsyncTask _refreshTask;
    /**
     * Cached result of GetPlayedCount; null means not yet counted or cleared by resetCache.
     */
    public Integer _playedCount;

    private List<OnChangedListener> _onChangedListeners = new ArrayList<OnChangedListener>();
    private List<OnRefreshingListener> _onRefreshingListeners = new ArrayList<OnRefreshingListener>();
    private List<OnNewMediaFoundListener> _onNewMediaFoundListeners = new ArrayList<OnNewMediaFoundListener>();
    private List<OnRefreshedListener> _onRefreshedListeners = new ArrayList<OnRefreshedListener>();
    private PropertyChangeSupport _propertyChange = new PropertyChangeSupport(this);

    public int MediaCount;

    public String GetId()
    {
        // Falls back to the title as text when there is no id; string concatenation turns a null
        // title into "null".
        return id == null ? "" + title : id;
    }

    public boolean IsFeed()
    {
        try
        {
            // Any id that java.net.URL accepts counts as a feed; only the parse matters, and the
            // URL object is discarded.
            URL feedUrl = new URL(this.id);
            return true;
        } catch (MalformedURLException e)
        {
            return false;
        }
    }

    public interface OnChangedListener
    {
        void OnChanged();
    }

    public interface OnRefreshingListener
    {
        void OnRefreshing();
    }

    public interface OnNewMediaFoundListener
    {
        void OnNewMediaFound(MediaBase media);
    }

    public interface OnRefreshedListener
    {
        void OnRefreshed(PlaylistBase playlist);
    }

    public enum PlaylistType
    {
        NORMAL, SYSTEM
    }

    public synchronized void addOnChangedListeners(OnChangedListener listener)
    {
        this._onChangedListeners.add(listener);
    }

    public synchronized void removeOnChangedListeners(OnChangedListener listener)
    {
        this._onChangedListeners.remove(listener);
    }

    /**
     * Runs callbacks on the caller's thread while holding this object's lock; a callback that adds
     * or removes a listener of the same kind on that thread changes the list mid-iteration and
     * throws ConcurrentModificationException.
     */
    protected synchronized void notifyOnChangedListeners()
    {
        for (OnChangedListener e : _onChangedListeners)
            e.OnChanged();
    }

    public synchronized void addOnRefreshingListeners(OnRefreshingListener listener)
    {
        this._onRefreshingListeners.add(listener);
    }

    public synchronized void removeOnRefreshingListeners(OnRefreshingListener listener)
    {
        this._onRefreshingListeners.remove(listener);
    }

    protected synchronized void notifyOnRefreshingListeners()
    {
        for (OnRefreshingListener e : _onRefreshingListeners)
            e.OnRefreshing();
    }

    public synchronized void addNewMediaFoundListeners(OnNewMediaFoundListener listener)
    {
        this._onNewMediaFoundListeners.add(listener);
    }

    public synchronized void removeNewMediaFoundListeners(OnNewMediaFoundListener listener)
    {
        this._onNewMediaFoundListeners.remove(listener);
    }

    protected synchronized void notifyOnNewMediaFoundListeners(MediaBase media)
    {
        for (OnNewMediaFoundListener e : _onNewMediaFoundListeners)
            e.OnNewMediaFound(media);
    }

    public synchronized void addOnRefreshedListeners(OnRefreshedListener listener)
    {
        this._onRefreshedListeners.add(listener);
    }

    public synchronized void removeOnRefreshedListeners(OnRefreshedListener listener)
    {
        this._onRefreshedListeners.remove(listener);
    }

    protected synchronized void notifyOnRefreshedListeners()
    {
        for (OnRefreshedListener e : _onRefreshedListeners)
            e.OnRefreshed(this);
    }

    public void addPropertyChangeListener(String propertyId, PropertyChangeListener listener)
    {
        _propertyChange.addPropertyChangeListener(propertyId, listener);
    }

    public void removePropertyChangeListener(PropertyChangeListener listener)
    {
        _propertyChange.removePropertyChangeListener(listener);
    }

    public void Refresh()
    {
    }

    public boolean Save()
    {
        return false;
    }

    public AsyncTask SaveAsync()
    {
        return null;
    }

    public void SetMediaIndex(int index)
    {
        _mediaIx = index;
    }

    public int GetMediaIndex()
    {
        return _mediaIx;
    }

    public synchronized boolean AddMedia(MediaBase media)
    {
        // Linear scan by id: a media whose id is already present is rejected with false and no
        // notification; otherwise it goes to the end and the current index is unchanged.
        for (IMedia e : Medias)
            if (e.id().equals(media.id()))
                return false;
        Medias.add(media);
        notifyOnChangedListeners();
        return true;
    }

    public synchronized void InsertMedia(MediaBase media, int position)
    {
        // check duplicates
        for (IMedia e : Medias)
            if (e.id().equals(media.id()))
                return;

        Medias.add(position, media);
        // Keeps the index on the same media when the insert lands at or before it, e.g. current 2
        // with an insert at 2 gives 3; with no current media (-1) the index becomes 0.
        if (position <= _mediaIx || _mediaIx < 0)
            _mediaIx++;
        notifyOnChangedListeners();
    }

    public void RemoveMedia(int index)
    {

        // Negative indexes are ignored.
        if (index >= 0)
        {
            IMedia media = Medias.remove(index);
            // Removing an item before the current one shifts the index down with it; removing the
            // current item leaves the index on its successor or clamps it to the last item, e.g.
            // size 5 with current 4, removing 4 gives index 3, and emptying the list gives -1.
            if (index < _mediaIx)
                _mediaIx--;

            if (_mediaIx >= Medias.size())
                _mediaIx = Medias.size() - 1;
            notifyOnChangedListeners();
        }
    }

    public void RemoveMedia(MediaBase media)
    {

        // The lookup is by id, so the stored item with the same id is removed even if it is a
        // different object.
        int index = GetMediaIndex(media);
        if (index >= 0)
        {
            Medias.remove(index);
            if (index < _mediaIx)
                _mediaIx--;

            if (_mediaIx >= Medias.size())
                _mediaIx = Medias.size() - 1;

            if (Medias.size() == 0)
                _mediaIx = -1;

            notifyOnChangedListeners();
        }
    }

    public void RemoveMedia(String url)
    {
        boolean changed = false;
        // Removes every item with this id, not just the first; i-- re-checks the slot the next
        // item shifted into, and listeners get one notification at the end.
        for (int i = 0; i < Medias.size(); i++)
        {
            IMedia media1 = Medias.get(i);
            if (media1.id().equals(url))
            {
                Medias.remove(i);
                if (i < _mediaIx)
                    _mediaIx--;
                if (_mediaIx >= Medias.size())
                    _mediaIx = Medias.size() - 1;
                i--;
                changed = true;
            }
        }
        if (changed)
            notifyOnChangedListeners();
    }

    public boolean MediaExists(String url)
    {
        for (int i = 0; i < Medias.size(); i++)
        {
            IMedia media1 = Medias.get(i);
            if (media1.id().equals(url))
                return true;
        }
        return false;
    }

    public IMedia GetCurrentMedia()
    {
        // An index outside the list is reset to 0 as a side effect, so calling this can change the
        // current media; an empty list gives null and leaves the index alone.
        if (Medias != null && Medias.size() > 0)
        {
            if (_mediaIx >= 0 && _mediaIx < Medias.size())
                return Medias.get(_mediaIx);
            else
            {
                _mediaIx = 0;
                return Medias.get(0);
            }
        }
        return null;
    }

    public boolean IsNonFeed()
    {
        // True exactly when there is no id, whereas IsFeed also needs the id to parse as a URL.
        return id == null;
    }

    public void ReOrderMedia(int fromPosition, int toPosition)
    {
        // Removing and then re-adding means toPosition counts in the list without the moved item;
        // e.g. with current 3, moving 1 to 5 shifts the current media left, so the index becomes
        // 2.
        IMedia m = Medias.remove(fromPosition);
        Medias.add(toPosition, m);
        // The index follows the current media: the moved one itself, or one the move shifted.
        if (fromPosition == _mediaIx)
            _mediaIx = toPosition;
        else if (fromPosition < _mediaIx && toPosition >= _mediaIx)
            _mediaIx--;
        else if (fromPosition > _mediaIx && toPosition <= _mediaIx)
            _mediaIx++;
        notifyOnChangedListeners();
    }

    public IMedia GetLatestMedia()
    {
        IMedia latest = null;
        // Seeds with the first item and keeps the earliest of equal dates; an undated item never
        // beats a dated one, but an undated first item gives way to any dated one, an all-undated
        // list returns its first item, and an empty list gives null.
        if (Medias.size() > 0)
        {
            latest = Medias.get(0);
            for (int i = 1; i < Medias.size(); i++)
            {
                IMedia currentMedia = Medias.get(i);
                if (currentMedia.date() != null && (latest.date() == null || currentMedia.date().compareTo(latest.date()) > 0))
                    latest = currentMedia;
            }
        }
        return latest;
    }

    public void SortMediasByDate(boolean desc)
    {
        // The current media is captured before sorting (which may reset an out-of-range index to
        // 0) and found again with indexOf afterwards, so the index follows it to its new slot.
        IMedia m = GetCurrentMedia();
        // Undated items sort last when descending and first when ascending.
        if (desc)
            Collections.sort(Medias, new Comparator<IMedia>()
            {
                public int compare(IMedia o1, IMedia o2)
                {
                    if (o1.date() == null)
                        return o2.date() == null ? 0 : 1;
                    if (o2.date() == null)
                        return -1;
                    return o2.date().compareTo(o1.date());
                }
            });
        else
            Collections.sort(Medias, new Comparator<IMedia>()
            {
                public int compare(IMedia o1, IMedia o2)
                {
                    if (o1.date() == null)
                        return o2.date() == null ? 0 : -1;
                    if (o2.date() == null)
                        return 1;
                    return o1.date().compareTo(o2.date());
                }
            });

        if (m != null)
            _mediaIx = Medias.indexOf(m);
    }

    public void SortMediasByTitle(boolean asc)
    {
        IMedia m = GetCurrentMedia();
        // String.compareTo is case-sensitive, so uppercase titles sort before lowercase ones.
        if (asc)
            Collections.sort(Medias, new Comparator<IMedia>()
            {
                public int compare(IMedia o1, IMedia o2)
                {
                    return o1.title().compareTo(o2.title());
                }
            });
        else
            Collections.sort(Medias, new Comparator<IMedia>()
            {
                public int compare(IMedia o1, IMedia o2)
                {
                    return o2.title().compareTo(o1.title());
                }
            });

        if (m != null)
            _mediaIx = Medias.indexOf(m);
    }

    public void SetAllPlayStates(boolean viewed)
    {
        for (IMedia m : Medias)
        {
            // Marks viewed by setting position to the full duration and unviewed by zeroing it;
            // GetPlayedCount counts any position above 0 as played.
            m.position(viewed ? m.duration() : 0);
        }
    }

    public int GetMediaIndex(IMedia media)
    {
        for (int i = 0; i < Medias.size(); i++)
            if (Medias.get(i).id().equals(media.id()))
                return i;
        return -1;
    }

    public int GetPlayedCount(boolean useCache)
    {

        // With useCache the stored count is reused until resetCache clears it; otherwise the items
        // with position above 0 are recounted and cached.
        if (useCache && _playedCount != null)
            return _playedCount;

        _playedCount = 0;
        for (int i = 0; i < Medias.size(); i++)
            if (Medias.get(i).position() > 0)
                _playedCount++;
        return _playedCount;
    }

    public void resetCache()
    {
        _playedCount = null;
    }

    public IMedia GetMedia(String id)
    {
        // Returns the first media with an equal id, or null.
        for (IMedia m : Medias)
            if (m.id().equals(id))
                return m;
        return null;
    }
}
