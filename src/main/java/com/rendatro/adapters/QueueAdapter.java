/*
 * Shows a list of media entries as rows and turns row buttons and gestures into outward calls.
 * onBindViewHolder fills each row from the Media at its position: thumbnail, title, type, duration
 * and progress. Background colours depend on whether the player has the entry queued or playing.
 * For non-local entries it asks in the background whether the play URI answers, then shows a green
 * or red status icon on the UI thread. Moves swap list entries, while drops and dismissals go to
 * optional callbacks. Each row's popup menu can share, remove, reset progress, open with another
 * app or search subtitles.
 */
package com.rendatro.adapters;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.support.annotation.Nullable;
import android.support.v4.view.MotionEventCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import bolts.Continuation;
import bolts.Task;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.rendatro.R;
import com.rendatro.core.AppUtils;
import com.rendatro.core.ContentTypeRequester;
import com.rendatro.core.PlayUtil;
import com.rendatro.core.ThumbnailCache;
import com.rendatro.db.History;
import com.rendatro.db.Media;
import com.rendatro.fragments.SubtitleFragment;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import lib.ContentTypeResolver;
import lib.external.dragswipelistview.ItemTouchHelperAdapter;
import lib.external.dragswipelistview.OnStartDragListener;
import lib.player.IMedia;
import lib.player.Player;
import lib.player.PlayerUtils;
import lib.theme.Theme;

import rx.functions.Action1;
import rx.functions.Action2;

@SuppressWarnings("deprecation")
public class QueueAdapter
        extends
        RecyclerView.Adapter<RecyclerView.ViewHolder>
        implements ItemTouchHelperAdapter {

	/**
	 * The backing list, read directly by binding and counting. Elements are cast to Media when
	 * read, so it must hold Media objects. setMedias replaces the reference without any notify
	 * call.
	 */
	public List<IMedia> medias;
	int _itemLayout;
	Activity _activity;

	private OnStartDragListener _onStartDragListener;
	/**
	 * Optional callbacks. Each is null-checked before use, so one left unset simply ignores that
	 * action.
	 */
	public Action1<Media> onPlay, onItemDismiss;
	public Action2<Integer, Integer> onItemDrop;

	public void setMedias(List<IMedia> medias) {
		this.medias = medias;
	}

	public QueueAdapter(Activity activity, List<IMedia> medias,
			int itemLayout, OnStartDragListener onStartDragListener) {
		_activity = activity;
		this.medias = medias;
		_itemLayout = itemLayout;
		_onStartDragListener = onStartDragListener;
	}

	/**
	 * Without a drag listener no touch listener is set on the thumbnail, so rows cannot be picked
	 * up by touch.
	 */
	public QueueAdapter(Activity activity, List<IMedia> medias, int itemLayout) {
		_activity = activity;
		this.medias = medias;
		_itemLayout = itemLayout;
	}

	@Override
	public boolean onItemMove(int fromPosition, int toPosition) {
		Collections.swap(medias, fromPosition, toPosition);
		notifyItemMoved(fromPosition, toPosition);
		return true;
	}

	@Override
	public void onItemDrop(int from, int to) {
		if (onItemDrop != null)
			onItemDrop.call(from, to);
	}

	@Override
	public void onItemDismiss(int position) {
		// Only the view is notified; medias is not changed here. The entry still at position is
		// what the callback receives.
		notifyItemRemoved(position);
		if (onItemDismiss != null)
			onItemDismiss.call((Media) medias.get(position));
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// attachToRoot is false because the RecyclerView attaches the row itself.
		View v = LayoutInflater.from(parent.getContext()).inflate(
				_itemLayout, parent, false);
		return new ViewHolder(v);
	}

	@Override
	public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder,
			final int position) {
		final ViewHolder holder = (ViewHolder) viewHolder;

		final Resources res = holder.itemView.getResources();
		final Media media = (Media) medias.get(position);

		// Cleared first so a recycled row does not keep the previous entry's picture. The last
		// argument is an antenna drawable for live-stream types and an album drawable otherwise.
		holder.image_thumbnail.setImageBitmap(null);
		ThumbnailCache.loadImageView(media, holder.image_thumbnail,
				ContentTypeResolver.isLiveStream(media.type()) ? R.drawable.ic_settings_input_antenna_black_24dp
						: R.drawable.ic_album_white_24dp);

		// Reset on every bind because the queued and playing branches below replace the
		// background, and rows are recycled.
		holder.itemView.setBackground(holder.itemView.getContext()
				.getResources().getDrawable(R.drawable.bg_round));

		holder.itemView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				AppUtils.openMediaInfo(_activity, media);
			}
		});
		holder.text_title.setText(media.title);
		holder.text_title.setTextColor(Theme.getThemeColor(
				holder.itemView.getContext(), R.attr.colorPrimary));

		// Absent in layouts without this view.
		if (holder.text_type != null)
			holder.text_type.setText(ContentTypeResolver
					.getFriendlyName(media.type));
		holder.button_play.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				if (onPlay != null)
					onPlay.call(media);
			}
		});

		if (holder.button_options != null)
			holder.button_options.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					createContextMenu(v, media);
				}
			});

		// A touch-down on the thumbnail starts a drag. Returning false leaves the event to other
		// handlers.
		if (_onStartDragListener != null && holder.image_thumbnail != null)
			holder.image_thumbnail.setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View view, MotionEvent event) {
					if (MotionEventCompat.getActionMasked(event) == MotionEvent.ACTION_DOWN)
						_onStartDragListener.onStartDrag(holder);
					return false;
				}
			});

		// Queued
		if (Player.isQueued(media.id())) {
			holder.itemView.setBackgroundColor(holder.itemView.getContext()
					.getResources().getColor(R.color.holo_gray_light));
		}

		// Playing
		if (Player.IsPlaying(media.id())) {
			holder.text_title.setTextColor(holder.itemView.getContext()
					.getResources().getColor(R.color.white));
			// This runs after the queued colour, so an entry that is both queued and playing shows
			// the theme colour.
			holder.itemView.setBackgroundColor(Theme.getThemeColor(
					holder.itemView.getContext(), R.attr.colorPrimary));

		}

		// Progress
		if (media.position() > 0) {
			// Percentage played, for example position 30000 of duration 120000 gives 0.25 × 100 =
			// 25. The leading 1.0 makes the division floating-point so it does not truncate to 0
			// before scaling.
			holder.progress.setProgress((int) (1.0 * media.position()
					/ media.duration() * 100.0));
		} else
			holder.progress.setProgress(0);

		if (media.duration() > 0) {
			holder.text_chrono.setText(PlayerUtils
					.formatPlayTime(media.duration()));
			// INVISIBLE rather than GONE keeps the row layout steady when there is no duration.
			holder.text_chrono.setVisibility(View.VISIBLE);
		} else
			holder.text_chrono.setVisibility(View.INVISIBLE);

		holder.text_chrono.setTextColor(holder.itemView.getContext()
				.getResources().getColor(android.R.color.holo_green_light));

		// Remote media: check reachability in the background and show a status icon
		holder.image_status.setVisibility(View.INVISIBLE);
		// The tag records which entry the row shows now. The continuation compares against it to
		// ignore answers arriving after the row was rebound.
		holder.image_status.setTag(media);
		if (!media.isLocal()) {
			// The background callable only starts the request. Its result arrives in the
			// continuation, which runs on the UI thread because it changes views.
			Task.callInBackground(new Callable<Boolean>() {
				@Override
				public Boolean call() throws Exception {
					ContentTypeRequester.requestOne(media.getPlayUri())
							.continueWith(new Continuation<Media, Media>() {

								@Override
								public Media then(Task<Media> task)
										throws Exception {

									// A row rebound to another entry meanwhile keeps that entry's status.
									if (holder.image_status.getTag() != media)
										return null;
									IMedia found = task.getResult();

									// A null result is treated as unreachable and gets the red
									// icon.
									if (found != null) {
										holder.image_status
												.setImageDrawable(res
														.getDrawable(R.drawable.ic_status_green));
									} else {
										holder.image_status
												.setImageDrawable(res
														.getDrawable(R.drawable.ic_status_red));
									}
									holder.image_status
											.setVisibility(View.VISIBLE);
									return null;
								}
							}, Task.UI_THREAD_EXECUTOR);

					return null;
				}

			});
		}

		if (holder.image_subtitle != null) {
			holder.image_subtitle.setVisibility(media.subTitle == null ? View.INVISIBLE
					: View.VISIBLE);
		}
	}

	private void createContextMenu(final View view, final Media mediaItem) {

		// Anchored to the tapped options button.
		PopupMenu popup = new PopupMenu(view.getContext(), view);
		// Inflating the Popup using xml file
		popup.getMenuInflater().inflate(R.menu.menu_item_queue, popup.getMenu());
		int itemCount = popup.getMenu().size();
		for (int i = 0; i < itemCount; i++) {
			MenuItem menuItem = popup.getMenu().getItem(i);
			// Each menu item gets its own listener, all closing over this row's entry and button.
			menuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem item) {
					Intent intent = null;
					switch (item.getItemId()) {
					case R.id.action_share:
						intent = AppUtils.createShareIntent(mediaItem);
						view.getContext().startActivity(intent);
						break;
					case R.id.action_remove:

						// The entry leaves this list only when removal from the "QUEUE" playlist
						// reports success.
						if(PlayUtil.removeFromPlaylist("QUEUE", mediaItem.uri)){
							medias.remove(mediaItem);
							notifyDataSetChanged();
						}
						break;
					case R.id.action_set_unplayed:
						// Progress is reset both on the object and in stored history. The full
						// refresh then redraws the bar at 0.
						mediaItem.position(0L);
						History.save(mediaItem.id(), 0L);
						notifyDataSetChanged();
						break;

					case R.id.action_open_with:

						intent = new Intent(Intent.ACTION_VIEW, Uri.parse(mediaItem.uri));
						// Supplying the MIME type lets the chooser offer apps that register by
						// type, not just by URI.
						intent.setDataAndType(
								Uri.parse(mediaItem.uri),
								mediaItem.type);
						_activity.startActivity(Intent.createChooser(intent, "open with"));
						break;

					case R.id.action_subtitle:
						openSearchSubTitle(mediaItem);
						break;

					}
					// Click is reported as handled for every item, including ids not matched
					// above.
					return true;
				}
			});
		}
		popup.show();

	}

	void openSearchSubTitle(Media media) {
		SubtitleFragment dialog = SubtitleFragment.newInstance(media.id());
		// The activity must be an AppCompatActivity, or this cast throws.
		dialog.show(((AppCompatActivity) _activity).getSupportFragmentManager(),
				"SubtitleFragment");
	}

	void openSetSubTitle() {
	}

	void removeSubTitle(Media media) {
		media.subTitle = null;
		// Redraws only the row holding this entry.
		notifyItemChanged(medias.indexOf(media));

	}

	@Override
	public int getItemCount() {
		// A null list shows no rows.
		return medias == null ? 0 : medias.size();
	}

	public static final class ViewHolder extends RecyclerView.ViewHolder {

		@BindView(R.id.image_thumbnail)
		ImageView image_thumbnail;
		@BindView(R.id.image_status)
		ImageView image_status;
		@BindView(R.id.text_title)
		TextView text_title;

		@Nullable
		@BindView(R.id.text_type)
		TextView text_type;

		@BindView(R.id.text_chrono)
		TextView text_chrono;
		@BindView(R.id.button_play)
		ImageButton button_play;
		@Nullable
		@BindView(R.id.button_options)
		ImageButton button_options;

		@BindView(R.id.progress)
		ProgressBar progress;

		@Nullable
		@BindView(R.id.image_subtitle)
		ImageView image_subtitle;

		public ViewHolder(View view) {
			super(view);
			// Fills the annotated fields from the row view. Fields marked @Nullable may stay null.
			ButterKnife.bind(this, view);
		}

	}

}
