/*
 * Reads an EPUB book aloud through Android text-to-speech behind the media player interface.
 * setDataSource loads the book into a reader limited to _sectionSize of content per section. start
 * creates or reuses the engine and calls readSection, which has speak queue the section in chunks,
 * each utterance's completion speaking the next. When a section ends, its task's continuation
 * reads the following one. Positions are character counts shared by seekTo, start and
 * getCurrentPosition, and initialize must supply a context before start.
 */
package lib.player;

import android.content.Context;
import android.media.MediaPlayer;
import android.speech.tts.TextToSpeech;

import bolts.Continuation;
import bolts.Task;
import bolts.TaskCompletionSource;

import com.github.mertakdut.BookSection;
import com.github.mertakdut.Reader;
import com.github.mertakdut.exception.OutOfPagesException;
import com.github.mertakdut.exception.ReadingException;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

import rx.subjects.PublishSubject;

public class TextPlayer implements MediaPlayerInterface {

    /**
     * Used both as the reader's per-section content limit and to convert between positions and
     * section indexes.
     */
    static final int _sectionSize = 1000;
    /**
     * Minimum chunk length before speak searches for a break character.
     */
    static final int _ttsChunkSize = 70;
    static Context _context;
    /**
     * Receives each chunk's text just before it is queued for speech.
     */
    public static PublishSubject<String> onSpeakingEvents = PublishSubject.create();
    /**
     * One per section: readSection replaces it, speak completes it at the end of the text, and
     * pause cancels it. Being static, it is shared by all instances.
     */
    static TaskCompletionSource _speakTaskCompletionSource;

    private volatile State _state = State.IDLE;
    Reader _epubReader;
    int _currentSection;
    TextToSpeech _textToSpeech;
    long _fileLength;
    int _position;
    /**
     * Index in the current section's text where the next chunk begins.
     */
    int _currentTTSposition;
    private MediaPlayer.OnPreparedListener onPreparedListener;

    public static void initialize(Context context) {
        _context = context;
    }

    /**
     * Queues one chunk starting at position and returns the section's task, which completes with
     * true once position reaches the end of the text.
     */
    Task speak(final String text, final int position) {
        if (position >= text.length()) {
            _speakTaskCompletionSource.setResult(true);
            return _speakTaskCompletionSource.getTask();
        }

        // The listener is set only on the first chunk and captures this section's text, so every
        // later utterance completion resumes it from _currentTTSposition.
        if (position == 0) {
            _textToSpeech.setOnUtteranceCompletedListener(new TextToSpeech.OnUtteranceCompletedListener() {
                @Override
                public void onUtteranceCompleted(String utteranceId) {
                    if (_speakTaskCompletionSource.getTask().isCancelled()) {
                        if (!_speakTaskCompletionSource.getTask().isCompleted())
                            _speakTaskCompletionSource.setResult(true);
                        return;
                    }
                    // Recursion ends when the stored position reaches the text length.
                    speak(text, _currentTTSposition);
                }
            });
        }
        // Break after a period past the chunk size, falling back to a comma or a space if it is too far.
        int endPos = position + _ttsChunkSize < text.length() ?
                text.indexOf(".", position + _ttsChunkSize) :
                text.length();

        // Example: at position 0 a period at 150 exceeds the limit of 90, so a comma at 85 is used
        // instead. A -1 from a failed search is never over the limit and falls through to the
        // check below.
        if (endPos > position + _ttsChunkSize + 20)
            endPos = text.indexOf(",", position + _ttsChunkSize);
        if (endPos > position + _ttsChunkSize + 20)
            endPos = text.indexOf(" ", position + _ttsChunkSize);

        // No break character was found, so the rest of the section is spoken.
        if (endPos < 0)
            endPos = text.length();

        final String newText = text.substring(position, endPos);

        // Stored before speaking so the completion callback continues from here.
        _currentTTSposition = endPos;

        HashMap<String, String> params = new HashMap<>();
        // Every chunk uses the same utterance id, and the listener ignores it.
        params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "1");
        onSpeakingEvents.onNext(newText);
        _textToSpeech.speak(newText, TextToSpeech.QUEUE_ADD, params);

        // The section's start plus the characters spoken in it. start and seekTo map it to a
        // section, e.g. 2350 / 1000 gives section 2.
        _position += newText.length();

        return _speakTaskCompletionSource.getTask();
    }

    /**
     * Loads the section at this index. On a reading error, or when past the last section, it logs
     * and returns without speaking, so playback ends there.
     */
    void readSection(int position) {
        BookSection section;
        try {
            section = _epubReader.readSection(position);
        } catch (ReadingException e) {
            e.printStackTrace();
            return;
        } catch (OutOfPagesException e) {
            e.printStackTrace();
            return;
        }
        final String text = section.getSectionTextContent();

        _currentTTSposition = 0;
        // Resets the position to the section's first character, e.g. section 3 gives 3000.
        _position = position * _sectionSize;
        // A fresh source for each section means a pause cancels only the one being spoken.
        _speakTaskCompletionSource = new TaskCompletionSource();
        speak(text, 0).continueWith(new Continuation<Boolean, Object>() {
            @Override
            public Object then(Task<Boolean> task) throws Exception {
                // Advances _currentSection and reads it only when the section finished normally.
                if (task.getResult() && !_speakTaskCompletionSource.getTask().isCancelled()) {
                    readSection(++_currentSection);
                }
                return null;
            }
        });
    }

    @Override
    public void release() {
        if (_textToSpeech != null)
            _textToSpeech.shutdown();
        _epubReader = null;
        onPreparedListener = null;
    }

    @Override
    public void reset() {
    }

    @Override
    public void prepare() throws IOException {
    }

    @Override
    public void startPrepare() {
        prepareAsync();
    }

    @Override
    public void prepareAsync() {
        // Nothing is loaded asynchronously, so the prepared callback fires at once, with a null
        // player.
        if (onPreparedListener != null)
            onPreparedListener.onPrepared(null);
    }

    @Override
    public void seekTo(int position) {
        // Example: 999 maps to section 0, and speech restarts at that section's beginning.
        _position = position;
        _currentSection = position / _sectionSize;
        // Restarting makes the engine speak from the new section.
        if(isPlaying()) {
            pause();
            start();
        }
    }

    @Override
    public int getCurrentPosition() {
        // Reports only the start of the current section, so progress moves in steps of
        // _sectionSize.
        return _currentSection * _sectionSize;
    }

    @Override
    public void pause() {
        // Cancelling stops both the utterance listener and readSection's continuation from moving
        // on.
        if (_speakTaskCompletionSource != null && !_speakTaskCompletionSource.getTask().isCompleted())
            _speakTaskCompletionSource.setCancelled();
        if (_textToSpeech != null && _textToSpeech.isSpeaking())
            _textToSpeech.stop();
        _state = State.PAUSED;
    }

    @Override
    public void stop() {
        pause();
        // pause sets PAUSED first, and this overwrites it.
        _state = State.STOPPED;
    }

    @Override
    public void setPlaybackSpeed(float playbackspeed) {
    }

    @Override
    public boolean isRemote() {
        return false;
    }

    @Override
    public void setMedia(IMedia media) {
    }

    @Override
    public void setDataSource(String filepath) throws IOException {
        _epubReader = new Reader();
        _epubReader.setMaxContentPerSection(_sectionSize);
        _epubReader.setIsIncludingTextContent(true);
        try {
            _epubReader.setFullContent(filepath);
            // getDuration reports this byte count, which is in different units from the character
            // positions.
            _fileLength = new File(filepath).length();
            _state = State.INITIALIZED;
        } catch (ReadingException e) {
            throw new IOException(e);
        }
    }

    @Override
    public void setOnErrorListener(MediaPlayer.OnErrorListener onErrorListener) {
    }

    @Override
    public void setOnCompletionListener(OnCompletionListener onCompletionListener) {
    }

    @Override
    public void setOnCompletionListener(MediaPlayer.OnCompletionListener onCompletionListener) {
    }

    @Override
    public void setWakeMode(Context _context, int wakemode) {
    }

    @Override
    public void setAudioStreamType(int streamtype) {
    }

    @Override
    public void setOnPreparedListener(MediaPlayer.OnPreparedListener onPreparedListener) {
        this.onPreparedListener = onPreparedListener;
    }

    @Override
    public boolean isPlaying() {
        boolean result = false;
        try {
            // Before start the engine is null, and the exception this throws is caught so false is
            // returned.
            result = _textToSpeech.isSpeaking();
        } catch (Exception ignored) {
        }
        return result;
    }

    @Override
    public void setVolume(float lvolume, float rvolume) {
    }

    @Override
    public int getDuration() {
        return (int) _fileLength;
    }

    @Override
    public void start() {
        // Speech restarts at the first chunk of the section that holds _position.
        _currentTTSposition = 0;
        _currentSection = _position / _sectionSize;

        // A new engine can speak only once it has initialised, so its first section is read then,
        // unless a pause came first.
        _state = State.STARTED;
        if (_textToSpeech == null)
            _textToSpeech = new TextToSpeech(_context, new TextToSpeech.OnInitListener() {
                @Override
                public void onInit(int status) {
                    if (status == TextToSpeech.SUCCESS && _state == State.STARTED)
                        readSection(_currentSection);
                }
            });
        else
            readSection(_currentSection);
    }

    @Override
    public void setOnBufferingUpdateListener(MediaPlayer.OnBufferingUpdateListener bufferingUpdateListener) {
    }

    /**
     * Only STARTED is read, by start's init callback.
     */
    private enum State {
        IDLE,
        ERROR,
        INITIALIZED,
        STARTED,
        PAUSED,
        PREPARED,
        STOPPED,
        PLAYBACK_COMPLETED,
        END,
    }
}
