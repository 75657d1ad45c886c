/*
 * Menu for one team competition that opens its table, schedule, results and top-scorer screens.
 * setupButton picks the buttons from isCups: for cups the table and results buttons are hidden and
 * the schedule button opens the result screen; otherwise each of the three opens its own screen.
 * Every button sends an analytics event and then goes through start, which forwards the current
 * selection as intent extras.
 */
package se.garleza.client.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.google.inject.Inject;

import roboguice.inject.InjectView;

import se.garleza.client.R;
import se.garleza.client.google_analytics.KPGoogleAnalyticsConstant;
import se.garleza.client.google_analytics.KPGoogleAnalyticsManager;
import se.garleza.client.service.GarlezaService;
import se.garleza.client.utils.GenericCache;

public class ViewCompetitionChoicesActivity extends FavouritableActivity {

    @Inject
    GenericCache cache;

    @Inject
    GarlezaService service;

    @InjectView(R.id.competition_table_button)
    Button competitionTableButton = null;

    @InjectView(R.id.match_schedule_button)
    Button matchScheduleButton = null;

    @InjectView(R.id.result_button)
    Button resultButton = null;

    @InjectView(R.id.top_scores_button)
    Button topScoresButton = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_competition_choices);
        setSelectedTab(TabId.HOME);
        setupButton();
        KPGoogleAnalyticsManager.getInstance().sendAppView(KPGoogleAnalyticsConstant.VIEW_NAME_TEAM_COMPETITION);
    }

    private void setupButton() {
        if (isCups()) {
            // For cups, the table and results buttons are removed and the schedule button opens
            // ViewCompetitionResultActivity instead of the schedule screen.
            competitionTableButton.setVisibility(View.GONE);
            matchScheduleButton.setEnabled(true);
            matchScheduleButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    KPGoogleAnalyticsManager.getInstance().sendAppEvent(KPGoogleAnalyticsConstant.EVENT_CATEGORY_TEAM_SPORTS, KPGoogleAnalyticsConstant.EVENT_ACTION_CLICK, KPGoogleAnalyticsConstant.EVENT_NAME_TEAM_COMBINED_MATCH_SCHEDULE_AND_RESULT);
                    start(ViewCompetitionResultActivity.class);
                }
            });
            resultButton.setVisibility(View.GONE);
        } else {
            // Visibility and enabled state are set explicitly in both branches instead of relying
            // on the layout's defaults.
            competitionTableButton.setVisibility(View.VISIBLE);
            competitionTableButton.setEnabled(true);
            competitionTableButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    KPGoogleAnalyticsManager.getInstance().sendAppEvent(KPGoogleAnalyticsConstant.EVENT_CATEGORY_TEAM_SPORTS, KPGoogleAnalyticsConstant.EVENT_ACTION_CLICK, KPGoogleAnalyticsConstant.EVENT_NAME_TEAM_LEAGUE_TABLE);
                    start(CompetitionTableActivity.class);
                }
            });
            matchScheduleButton.setEnabled(true);
            matchScheduleButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    KPGoogleAnalyticsManager.getInstance().sendAppEvent(KPGoogleAnalyticsConstant.EVENT_CATEGORY_TEAM_SPORTS, KPGoogleAnalyticsConstant.EVENT_ACTION_CLICK, KPGoogleAnalyticsConstant.EVENT_NAME_TEAM_MATCH_SCHEDULE);
                    start(ViewCompetitionScheduleActivity.class);
                }
            });
            resultButton.setVisibility(View.VISIBLE);
            resultButton.setEnabled(true);
            resultButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    KPGoogleAnalyticsManager.getInstance().sendAppEvent(KPGoogleAnalyticsConstant.EVENT_CATEGORY_TEAM_SPORTS, KPGoogleAnalyticsConstant.EVENT_ACTION_CLICK, KPGoogleAnalyticsConstant.EVENT_NAME_TEAM_RESULTS);
                    start(ViewCompetitionResultActivity.class);
                }
            });
        }
        topScoresButton.setEnabled(true);
        topScoresButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                KPGoogleAnalyticsManager.getInstance().sendAppEvent(KPGoogleAnalyticsConstant.EVENT_CATEGORY_TEAM_SPORTS, KPGoogleAnalyticsConstant.EVENT_ACTION_CLICK, KPGoogleAnalyticsConstant.EVENT_NAME_TEAM_TOP_SCORE);
                start(TopScoreActivity.class);
            }
        });
        // A missing "hasTopScorer" key counts as true, the same default TopScoreActivity checks.
        // The button is therefore hidden only when the data says false, exactly when that screen
        // would refuse to load.
        if (getAssociationData().optBoolean("hasTopScorer", true)) {
            topScoresButton.setVisibility(View.VISIBLE);
        } else {
            topScoresButton.setVisibility(View.GONE);
        }
    }

    /**
     * Forwards sport, game form, competition, division, competition id and the cup flag, so the
     * target screen receives the same selection used here.
     */
    private void start(Class<? extends BaseActivity> klass){
        Intent intent = new Intent(this, klass);
         intent.putExtra("sport", getSelectedSport())
                .putExtra("gameform", getSelectedGameForm())
                .putExtra("competition", getSelectedCompetition())
                .putExtra("division", getSelectedDivision())
                .putExtra("id", getCompetitionId())
                .putExtra("isCups", isCups());
        startActivity(intent);
    }

}
