/*
 * Shows upcoming events as a list grouped under sticky weekday headers. onCreate first fills the
 * shared entries list from a JSON copy kept in shared preferences under "news:cache", then asks
 * GarlezaService for fresh events. A fresh result replaces the list, overwrites the cache and
 * refreshes NewsAdapter. handlerResult is the one parser both paths go through, and it keeps only
 * events that have not ended and that start within the next 28 days. A blocking progress dialog
 * appears only when the cache gave no entries, so a cached list shows at once while the fetch
 * runs.
 */
package se.garleza.client.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;
import com.google.common.base.MoreObjects;
import com.google.common.collect.Lists;
import com.google.inject.Inject;
import com.symbio.async.Call;

import de.akquinet.android.androlog.Log;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import roboguice.inject.InjectView;

import se.garleza.client.Constants;
import se.garleza.client.R;
import se.garleza.client.service.GarlezaService;
import se.garleza.client.service.GarlezaValue;
import se.garleza.client.service.helpers.GarlezaPromise;
import se.garleza.client.utils.GenericCache;
import se.garleza.client.utils.GarlezaTools;

/**
 * Displays "nyheter"
 */
public class NewsActivity extends BaseActivity
{
	/**
	 * Created after load() runs; load() only fills entries, so the adapter does not need to exist
	 * yet at that point.
	 */
	private NewsAdapter adapter = null;
	@Inject private Context context = null;
	@Inject private GarlezaService service = null;
	@Inject private GenericCache cache = null;
	@InjectView(R.id.list) private StickyListHeadersListView listView = null;

	/**
	 * Shared by the parser and NewsAdapter. It is cleared and refilled on each parse, so the
	 * adapter must be notified after every change, as the result callback does.
	 */
	private ArrayList<NewsEntry> entries = Lists.newArrayList();

	@Override
	protected void onCreate (Bundle savedInstanceState)
	{
		super.onCreate (savedInstanceState);
		setContentView (R.layout.news);
		setSelectedTab (TabId.HOME);
		// Reading the cache before the fetch lets the entries check below decide whether a
		// progress dialog is needed.
		load();
		adapter = new NewsAdapter();
		final LayoutInflater inflater = getLayoutInflater();
		final View headerView = inflater.inflate (R.layout.news_header, null);
		// Adds the static news_header layout above the rows and marks it as not selectable.
		listView.addHeaderView (headerView, null, false);
		listView.setAdapter (adapter);
		listView.setDrawingListUnderStickyHeader (true);
		final GarlezaPromise promise =
			service.getUpcomingEvents()
				.onError (new Call<Throwable> ()
		{
			@Override public void call (final Throwable result)
			{
				// On a failed fetch the screen stays open if cached entries are showing; the
				// Runnable closes the activity only when there is nothing to show.
				showErrorMessage (new Runnable()
				{
					@Override public void run ()
					{
						if (entries.isEmpty())
						{
							NewsActivity.this.finish();
						}
					}
				});
			}
		})
				.onResult (new Call<GarlezaValue> ()
		{
			@Override public void call (final GarlezaValue result)
			{
				dismissProgressDialog();
				// The reply must be a JSON array; it is parsed and then stored as text so the next
				// launch can show it through load().
				result.requireArray();
				handlerResult (result.getArray());
		        getSharedPreferences().edit().putString ("news:cache", result.getArray().toString()).commit();
				adapter.notifyDataSetChanged();
			}
		});
		// Only a start with no usable cache blocks on a progress dialog; cancelling it stops the
		// request and leaves the screen.
		if (entries.isEmpty())
		{
			showLoadingProgressDialog (new DialogInterface.OnCancelListener()
			{
				@Override public void onCancel (final DialogInterface dialog)
				{
					dismissProgressDialog();
					promise.cancel();
					NewsActivity.this.finish();
				}
			});
		}
	}

	private void load()
	{
        // The empty default means no cache. A cache string that fails to parse is ignored, and the
        // list stays empty.
        final String data = this.getSharedPreferences().getString("news:cache", "");
        if (!data.isEmpty())
        {
            try
            {
                final JSONArray json = new JSONArray(data);
            	handlerResult (json);
            }
            catch (final JSONException e)
            {
                // Error when reading cache
            }
        }
	}

	private void handlerResult(final JSONArray result)
	{
		Log.i ("NewsActivity.handlerResult");
		Log.d ("result = " + result);
		// Clearing first makes each result replace the list rather than append to it, so cached
		// and fresh entries never mix.
		entries.clear();
		for (int i = 0; i < result.length(); ++i)
		{
			try
			{
				// A malformed element, or one missing any of the six keys, is logged and skipped
				// without stopping the loop.
				final NewsEntry entry = parseNewsEntry(result.getJSONObject (i));
				// Example: run at noon, an event that ends that evening is kept, one that ended
				// that morning is dropped, and one that starts 29 days later is dropped.
				if (isInFuture (entry))
				{
					if (isInTime(entry, 28, TimeUnit.DAYS))
					{
						entries.add (entry);
					}
				}
			}
			catch (final JSONException e)
			{
				Log.e (this, "error", e);
			}
		}
	}

	private boolean isInFuture (NewsEntry entry)
	{
		final Date now = new Date();
		// The comparison is strict, so an event that ends exactly now is dropped.
		return entry.endDate.after(now);
	}

    // check if the entry starts before now plus the value provided
    // units of time is indicated as TimeUnit:
    //
    // TimeUnit { DAYS, HOURS, MICROSECONDS, MILLISECONDS, MINUTES, NANOSECONDS, SECONDS }

	private boolean isInTime(NewsEntry entry, int value, TimeUnit timeUnit)
	{
		// Example: value 28 with DAYS adds 28 × 86,400,000 = 2,419,200,000 ms to the current time.
		long timeLimit = System.currentTimeMillis () + timeUnit.toMillis(value);
		Date limit = new Date(); // get a new date
		limit.setTime(timeLimit);

		// get the original start date of the event
		return entry.startDate.before(limit);
	}

	@SuppressWarnings ("unused")
	private NewsEntry parseNewsEntry (final JSONObject obj) throws JSONException
	{
		// getString throws JSONException for any missing key, and handlerResult catches it per
		// element.
		return new NewsEntry (
			obj.getString ("name"),
			obj.getString ("description"),
			obj.getString ("facility"),
			obj.getString ("start"),
			obj.getString ("end"),
			obj.getString ("weekDay")
		);
	}

	/**
	 * Caches a row's TextViews in the view tag so recycled rows skip the findViewById lookups.
	 */
	private static class ViewHolder
	{
		private TextView header = null;
		private TextView info = null;
		private TextView place = null;
		private TextView time = null;

		@Override public String toString()
		{
			return MoreObjects.toStringHelper (this)
				.add ("header", header)
				.add ("info", info)
				.add ("place", place)
				.add ("time", time)
				.toString();
		}
	}

	private static class HeaderHolder
	{
		private TextView text = null;

		@Override public String toString()
		{
			return MoreObjects.toStringHelper (this)
				.add ("text", text)
				.toString();
		}
	}

	/**
	 * Keeps the raw start and end strings from the JSON and derives the parsed dates and display
	 * strings once, at construction.
	 */
	private class NewsEntry
	{
		private final String name;
		private final String description;
		private final String facility;
		private final String start;
		private final String end;
		private final Date startDate;
		private final Date endDate;
		/**
		 * Used as the sticky header id, so rows whose start dates convert to the same id share one
		 * header.
		 */
		private final long dateAsId;
		private final String startDateStr;
		private final String startHourMinStr;
		private final String endHourMinStr;
		private final String weekDay;

		private NewsEntry (final String name, final String description, final String facility,
			final String start, final String end, final String weekDay)
		{
			this.name = name;
			this.description = description;
			this.facility = facility;
			this.start = start;
			this.end = end;
			this.weekDay = weekDay;

			Date internalStartDate;
			Date internalEndDate;
			try
			{
				internalStartDate = Constants.DATE_HOUR_FORMAT.parse (this.start);
				internalEndDate = Constants.DATE_HOUR_FORMAT.parse (this.end);
			}
			catch (final ParseException e)
			{
				Log.e (NewsActivity.this, "error", e);
				// If either string fails to parse, both dates fall back to the construction time.
				// isInFuture later compares against a newer time, so such an entry is filtered
				// out.
				internalStartDate = new Date();
				internalEndDate = new Date();
			}
			startDate = internalStartDate;
			endDate = internalEndDate;
			dateAsId = GarlezaTools.convertDateToId (startDate);
			startDateStr = Constants.DATE_FORMAT.format (startDate);

			startHourMinStr = Constants.HOUR_FORMAT.format (startDate);
			endHourMinStr = Constants.HOUR_FORMAT.format (endDate);
		}

		@SuppressWarnings ("unused")
		long getDateAsId()
		{
			return dateAsId;
		}

		@SuppressWarnings ("unused")
		String getStartDate()
		{
			return startDateStr;
		}

		@SuppressWarnings ("unused")
		String getStartHourMin()
		{
			return startHourMinStr;
		}

		@SuppressWarnings ("unused")
		String getEndHourMin()
		{
			return endHourMinStr;
		}

	}

	private class NewsAdapter extends BaseAdapter implements StickyListHeadersAdapter
	{
		/**
		 * Takes the injected context, which must already be set when onCreate builds NewsAdapter.
		 */
		final LayoutInflater inflater = LayoutInflater.from (context);

		@Override
		public View getHeaderView (final int position, View convertView, final ViewGroup parent)
		{
			final HeaderHolder holder;
			if (convertView == null)
			{
				holder = new HeaderHolder();
				convertView = inflater.inflate (R.layout.basic_stickyheader, parent, false);
				holder.text = (TextView)convertView.findViewById (R.id.text);
				convertView.setTag (holder);
			}
			else
			{
				holder = (HeaderHolder)convertView.getTag();
			}
			// With an empty list the header view is hidden instead of reading a position that does
			// not exist.
			if (!entries.isEmpty())
			{
				convertView.setVisibility (View.VISIBLE);
				final NewsEntry entry = entries.get (position);
				// The header text is the entry's weekDay string, while grouping follows
				// getHeaderId.
				holder.text.setText (entry.weekDay);
			}
			else
			{
				convertView.setVisibility (View.GONE);
			}
			return convertView;
		}

		@Override
		public long getHeaderId (final int position)
		{
			// Returns 0 for an empty list, where getCount is 0 as well.
			return entries.isEmpty() ? 0 : entries.get (position).getDateAsId();
		}

		@Override
		public View getView (final int position, final View convertView, final ViewGroup parent)
		{
			final View v;
			ViewHolder holder;
			if (convertView == null)
			{
				holder = new ViewHolder();
				v = inflater.inflate (R.layout.news_row, parent, false);
				holder.header = (TextView)v.findViewById (R.id.header);
				holder.info = (TextView)v.findViewById (R.id.info);
				holder.place = (TextView)v.findViewById (R.id.place);
				holder.time = (TextView)v.findViewById (R.id.time);
				v.setTag (holder);
			}
			else
			{
				v = convertView;
				holder = (ViewHolder)v.getTag();
			}
			if (!entries.isEmpty())
			{
				final NewsEntry entry = entries.get (position);
				holder.header.setText (entry.name);
				holder.info.setText (entry.description);
				holder.place.setText (Html.fromHtml (String.format ("<b>Plats</b>: %s", entry.facility)));
				// Shows the start and end times with an en dash between non-breaking spaces, so
				// the range does not wrap apart.
				holder.time.setText (Html.fromHtml (String.format ("<b>Tid</b>: %s\u00a0\u2013\u00a0%s",
					entry.startHourMinStr, entry.endHourMinStr)));
			}
			return v;
		}

		@Override
		public int getCount()
		{
			return entries.size();
		}

		@Override
		public Object getItem (final int position)
		{
			return entries.get (position);
		}

		@Override
		public long getItemId (final int position)
		{
			// Positions double as ids, so an id is not stable across refreshes.
			return position;
		}
	}
}
