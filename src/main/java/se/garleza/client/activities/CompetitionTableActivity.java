/*
 * Shows the league table for the selected association and the id from getCompetitionId. onCreate
 * sets the layout and the Home tab, then shows a loading dialog whose cancel finishes the screen.
 * It then asks the injected service for the table; an error logs, shows the default message and
 * finishes. A result goes to handlerResult, which builds one styled TableRow per team and adds it
 * to the layout's table.
 */
package se.garleza.client.activities;

import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.google.inject.Inject;
import com.symbio.async.Call;

import de.akquinet.android.androlog.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import roboguice.inject.InjectView;

import se.garleza.client.R;
import se.garleza.client.service.GarlezaService;
import se.garleza.client.service.GarlezaValue;

public class CompetitionTableActivity extends FavouritableActivity
{
	@InjectView(R.id.table)
	TableLayout table;

	@InjectView(R.id.row)
	TableRow testRow;

	@Inject
	GarlezaService service;

	@Override
	protected void onCreate(final Bundle icicle)
	{
		super.onCreate(icicle);

        // Must come before setSelectedTab, because the footer buttons that call uses are injected
        // when the content is set.
        setContentView(R.layout.competition_table);

        setSelectedTab(BaseActivity.TabId.HOME);
		showLoadingProgressDialog(defaultFinishOnCancelHandler());
        // The error handler is registered before the result callback; the result callback closes
        // the loading dialog before building rows.
        service.getLeagueTable(getSelectedAssociation(), getCompetitionId()).onError(getDefaultErrorHandlerWithFinish()).onResult(new Call<GarlezaValue>()
        {
            @Override
            public void call(final GarlezaValue result)
            {
                dismissProgressDialog();
                Log.i("CompetitionTableActivity.getLeagueTable.onResult.call"); //$NON-NLS-1$
                Log.d("result = " + result); //$NON-NLS-1$
                result.requireArray();
                handlerResult(result.getArray());
            }
        });
	}
	

	/**
	 * Built in code rather than from the layout: testRow is only logged.
	 */
	private void handlerResult(final JSONArray result)
	{
		Log.i("CompetitionTableActivity.handlerResult"); //$NON-NLS-1$

		// Density turns dp into pixels; at density 2.0 the 24dp side padding becomes 48px.
		float scale = getResources().getDisplayMetrics().density;
		Log.d("scale = " + scale);

		Log.d("row = " + testRow.getLayoutParams());

        // An empty array shows a message that finishes the screen once closed; the loop below then
        // adds no rows.
        if (result.length() == 0)
        {
            showErrorMessage("Serietabell saknas", new Runnable()
            {
                @Override
                public void run()
                {
                    finish();
                }
            });
        }

		for (int i = 0; i < result.length(); i++)
		{
			try
			{
				JSONObject obj = result.getJSONObject(i);

				Log.d("obj = " + obj); //$NON-NLS-1$
				String lag = obj.getString("teamName"); //$NON-NLS-1$
				String mat = obj.getString("playedMatches"); //$NON-NLS-1$
				String wonCount = obj.getString("wonCount"); //$NON-NLS-1$
				String drawCount = obj.getString("drawCount"); //$NON-NLS-1$
				String lostCount = obj.getString("lostCount"); //$NON-NLS-1$
				String mal = obj.getString("goalDifference"); //$NON-NLS-1$
				String points = obj.getString("points"); //$NON-NLS-1$
				String status = obj.getString("status"); //$NON-NLS-1$

				TableRow row = new TableRow(this);
	            row.setBackgroundDrawable(getResources().getDrawable(R.drawable.background_dark_1h_image));
				row.setLayoutParams(newDefaultLayoutParams());
	            // Only the first row gets 8dp of top padding and only the last gets 8dp at the
	            // bottom; a single-row table gets both.
	            row.setPadding((int)(24 * scale), i == 0 ? (int)(8 * scale) : 0, (int)(24 * scale), i == result.length() - 1 ? (int)(8 * scale) : 0);

				// Prefixes a 1-based rank joined by a non-breaking space, e.g. index 0 with team
				// "X" gives "1. X", so the rank and the name stay together.
				TextView teamColumn = makeText(String.format("%d.\u00A0%s", i + 1, lag), 0); //$NON-NLS-1$
				teamColumn.setGravity(Gravity.LEFT);
				teamColumn.setPadding(0, 0, 0, 0);
				// Zero width with weight 1 lets the team column take the leftover space, and
				// single-line ellipsizing cuts long names at the end.
				TableRow.LayoutParams teamColumnParams = (TableRow.LayoutParams) teamColumn.getLayoutParams();
				teamColumnParams.weight = 1;
				teamColumn.setLayoutParams(teamColumnParams);
				teamColumn.setSingleLine();
				teamColumn.setEllipsize(TextUtils.TruncateAt.END);
				row.addView(teamColumn);
				// Only a status equal to the lower-cased reported string gets the played, W/D/L,
				// goal difference and points columns.
				if (status.toLowerCase().equals(getString(R.string.reported)))
				{
					TextView matColumn = makeText(mat);
					matColumn.setPadding(0, 0, 0, 0);
					row.addView(matColumn);
					row.addView(makeText(wonCount + "/" + drawCount + "/" + lostCount)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					TextView malColumn = makeText(mal);
					malColumn.setPadding((int)(8 * scale), 0, 0, 0);
					row.addView(malColumn);
					TextView pointsColumn = makeText(points);
					pointsColumn.setGravity(Gravity.RIGHT);
					row.addView(pointsColumn);
				}
				else
				{
					// Any other status is shown as text spanning the four stat columns.
					TextView statusColumn = makeText(status);
					TableRow.LayoutParams statusParams = (TableRow.LayoutParams) statusColumn.getLayoutParams();
					statusParams.span = 4;
					statusColumn.setLayoutParams(statusParams);
					row.addView(statusColumn);
				}

				table.addView(row);
			}
			catch (JSONException e)
			{
				Log.e(this, "error", e);
			}
		}

	}

	private TextView makeText(String text)
	{
		return makeText(text, TableRow.LayoutParams.WRAP_CONTENT);
	}

	/**
	 * Cells are centred white text with 8dp left padding; callers reset padding or gravity where a
	 * column needs another layout.
	 */
	private TextView makeText(String text, int width)
	{
		float scale = getResources().getDisplayMetrics().density;
		TextView textView = new TextView(this);
		textView.setLayoutParams(new TableRow.LayoutParams(width, TableRow.LayoutParams.WRAP_CONTENT));
		textView.setTextColor(Color.WHITE);
		textView.setText(text);
		textView.setGravity(Gravity.CENTER);
		textView.setPadding((int)(8 * scale), 0, 0, 0);
		return textView;
	}

	private TableRow.LayoutParams newDefaultLayoutParams()
	{
		return new TableRow.LayoutParams(TableRow.LayoutParams.FILL_PARENT, TableRow.LayoutParams.WRAP_CONTENT);
	}
}
