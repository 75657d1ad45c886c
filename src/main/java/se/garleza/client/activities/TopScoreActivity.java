/*
 * Shows the top-scorer table for the current competition. onCreate checks the association's
 * "hasTopScorer" flag, treating a missing key as true. If the flag is false it shows a message and
 * finishes; otherwise it requests the scorers from the service and passes the array to
 * handlerResult. For each player, handlerResult adds two table rows built with the makeText
 * helpers: a numbered name row and a stats row.
 */
package se.garleza.client.activities;

import android.graphics.Color;
import android.graphics.Typeface;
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

public class TopScoreActivity extends FavouritableActivity {
	
    @InjectView(R.id.table)
	TableLayout table;

	/**
	 * Only its layout params are logged; the table's rows are built in code.
	 */
	@InjectView(R.id.row)
	TableRow testRow;

	@Inject
    GarlezaService service;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.top_scorers);
        setSelectedTab(TabId.HOME);
		if (!getAssociationData().optBoolean("hasTopScorer", true)) {
			showErrorMessage(getString(R.string.point_leaders_missing), new Runnable() {
                public void run() {
                    finish();
                }
            });
		} else {
            showLoadingProgressDialog(defaultFinishOnCancelHandler());
            service.getTopScorers(getSelectedAssociation(), getCompetitionId())
                    .onError(getDefaultErrorHandlerWithFinish())
                    .onResult(new Call<GarlezaValue>() {

                @Override
                public void call(GarlezaValue result) {
                    dismissProgressDialog();
                    Log.i("CompetitionTableActivity.getLeagueTable.onResult.call");
                    Log.d("result = " + result);
                    result.requireArray();
                    handlerResult(result.getArray());
                }

            });
		}
	}

	private void handlerResult(JSONArray array) {
		Log.i("CompetitionTableActivity.handlerResult");
		// Density converts dp values to pixels: at a density of 2.0, the 24 dp side padding
		// becomes 48 px and the 8 dp edge padding 16 px.
		final float scale = getResources().getDisplayMetrics().density;
		Log.d("scale = " + scale);
		Log.d("row = " + testRow.getLayoutParams());
		// An empty array shows a message that finishes the screen when dismissed; the loop below
		// then adds nothing.
		if (array.length() == 0) {
			showErrorMessage(getString(R.string.point_leaders_missing),
                    new Runnable() {
                public void run() {
                    finish();
                }
            });
		}
		for (int i = 0; i < array.length(); ++i) {
			try {
				JSONObject obj = array.getJSONObject(i);
				Log.d("obj = " + obj);
				// All six fields are read before any row is built, so a missing field throws here
				// and the whole entry is skipped with nothing added. Numbering still follows the
				// array index.
				String teamName = obj.getString("teamName");
				String assist = obj.getString("assist");
				String goals = obj.getString("goals");
				String points = obj.getString("points");
				String playerName = obj.getString("playerName");
				String played = obj.getString("played");

                TableRow row = new TableRow(this);
                row.setBackgroundDrawable(getResources().getDrawable(R.drawable.background_dark_1h_image));
                row.setLayoutParams(newDefaultLayoutParams());
                int padding = (int)(24 * scale);
                // Only the first entry gets extra top padding and only the last gets extra bottom
                // padding, giving the block margins at both ends; a single entry gets both.
                int paddingTop = i == 0 ? (int)(8 * scale) : 0;
                int paddingBottom = i == array.length() - 1 ? (int)(8 * scale) : 0;
                row.setPadding(padding, paddingTop, padding, 0);

                // The rank is the array index plus one; the non-breaking space keeps "1." on the
                // same line as the name.
                TextView playerNameText = makeText(String.format("%d.\u00a0%s", i + 1, playerName), 0);
                playerNameText.setTypeface(Typeface.DEFAULT_BOLD);
                playerNameText.setGravity(Gravity.LEFT);
				TableRow.LayoutParams layoutParams = (TableRow.LayoutParams)playerNameText.getLayoutParams();
                // Spans the five columns of the stats row, so the name can use the full row width.
                layoutParams.span = 5;
                playerNameText.setLayoutParams(layoutParams);
                playerNameText.setSingleLine();
                playerNameText.setEllipsize(TextUtils.TruncateAt.END);
				row.addView(playerNameText);
				table.addView(row);

                row = new TableRow(this);
                row.setBackgroundDrawable(getResources().getDrawable(R.drawable.background_dark_1h_image));
                row.setLayoutParams(newDefaultLayoutParams());
                row.setPadding(padding, 0, padding, paddingBottom);
                TextView teamNameText = makeText(teamName);
                teamNameText.setGravity(Gravity.RIGHT);
                teamNameText.setSingleLine();
                teamNameText.setEllipsize(TextUtils.TruncateAt.END);
                layoutParams = (TableRow.LayoutParams)teamNameText.getLayoutParams();
                // Weight 1 gives the team name the space the four number columns leave over; an
                // overlong name is cut with an ellipsis.
                layoutParams.weight = 1;
                teamNameText.setLayoutParams(layoutParams);
				row.addView(teamNameText);
				// Column order of the stats row: played, goals, assist, points.
				row.addView(makeText(played));
				row.addView(makeText(goals));
				row.addView(makeText(assist));
				row.addView(makeText(points));
				table.addView(row);

			} catch (JSONException e) {
				Log.e(this, "error", e);
			}

		}
	}

	private TextView makeText(String format) {
		return makeText(format, TableRow.LayoutParams.WRAP_CONTENT);
	}

	/**
	 * Gives every cell TableRow.LayoutParams, which is why handlerResult can cast getLayoutParams
	 * to that type.
	 */
	private TextView makeText(String format, int width) {
        TextView text = new TextView(this);
        text.setLayoutParams(new TableRow.LayoutParams(width,
                TableLayout.LayoutParams.WRAP_CONTENT));
		text.setTextColor(Color.WHITE);
		text.setText(format);
		text.setGravity(Gravity.CENTER);
		return text;
	}

	private TableRow.LayoutParams newDefaultLayoutParams() {
		// Each row fills the table's width and wraps its content's height.
		return new TableRow.LayoutParams(TableRow.LayoutParams.FILL_PARENT, TableRow.LayoutParams.WRAP_CONTENT);
	}

}
