/*
 * Shows the detail page for one title inside a parent DetailsFragment. In onCreateView it reads
 * the id, the offline flag and either the raw JSON response or a cached record from
 * DetailsFragment's static fields, binds and resets every view, applies theme colours and fills
 * the page in populateDetails. Images for the main poster and for the prequel and sequel go
 * through a cascade of stored bytes, Picasso's offline cache, a network load and an ImageLoadTask.
 * Clicks cover related titles, expanding the synopsis, four list toggles written to LibraryManager
 * and a rating dialog. The fields anime and animeController are reloaded by updateActionIcons and
 * read by the toggles, and every running task is cancelled on pause, stop and destroy.
 */
package app.anime.detail;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import aplicaciones.paleta.legiondorama.R;
import aplicaciones.paleta.legiondorama.activities.ui.FbCommentsActivity;
import aplicaciones.paleta.legiondorama.activities.ui.MainActivity;
import aplicaciones.paleta.legiondorama.adapters.GenreAdapter;
import aplicaciones.paleta.legiondorama.controllers.LibraryManager;
import aplicaciones.paleta.legiondorama.models.CachedImage;
import aplicaciones.paleta.legiondorama.views.JustifyTextView;

import app.net.request.ApiRequestTask;
import app.net.request.ImageLoadTask;
import app.ads.AppPrefs;
import app.ads.DateUtils;
import app.ads.ResponseParser;
import app.ads.SeriesPicker;
import app.base.common.images.ImageDownloader;
import app.base.common.images.ImageLoader;
import app.core.shared.dialogs.AppDialogs;

import com.google.android.flexbox.FlexWrap;
import com.google.android.flexbox.FlexboxLayoutManager;
import com.google.android.flexbox.JustifyContent;
import com.squareup.picasso.Callback;
import com.squareup.picasso.NetworkPolicy;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SynopsisFragment extends Fragment implements View.OnClickListener, 
												ApiRequestTask.RequestCallback, 
												ImageDownloader.DownloadListener, 
												GenreAdapter.GenreListener {

	private ImageView gotoIcon, prequelIcon, sequelIcon;
	private TextView gotoText, ratingCountText, nameText, alternativeNameText,
			japaneseNameText, typeText, startDateText, durationText, 
			dataLegendText, seensText, episodesText, endDateText, statusText, 
			seasonText, prequelText, sequelText, aleatoryOneText, aleatoryTwoText, 
			nextEpisodeText, genresLegendText, durationLegendText, 
			startDateLegendText, seasonLegendText, seensLegendText, episodesLegendText, 
			sequelLegendText, prequelLegendText, nextEpisodeLegendText, 
			nameLegendText, alternativeLegendText, japaneseLegendText, 
			statusLegendText, synopsisLegendText, relatedLegendText, aleatoryLegendText,
			endDateTitleText;
	private LinearLayout gotoLayout, generalDataLayout, qtyDataLayout, otherDataLayout, 
			synopsisContainer, genresLayout, relatedLayout, aleatoryLayout, 
			alternativeNameLayout, japaneseNameLayout, nextEpisodeLayout, 
			prequelLayout, sequelLayout, aleatoryOneLayout, aleatoryTwoLayout;
	private CardView gotoCard, genresCard, synopsisCard, otherDataCard, qtyDataCard, 
			generalDataCard, aleatoryCard, relatedCard;
	private RelativeLayout synopsisLayoutOuter, ratingLayout;
	private RecyclerView genresRecycler;
	private View rootView;
	private Context context;
	private int animeId;
	/**
	 * Filled from the response's "episodes" array in populateDetails and still null in offline
	 * mode. Its length is the episode count shown, and its string form is passed to
	 * saveAnimeFromJson.
	 */
	public JSONArray episodes;
	/**
	 * Both stay 0 until populateDetails finds a named prequel or sequel. onClick opens these ids,
	 * and onImageDownloaded uses them to save the matching covers.
	 */
	private int prequelId = 0, sequelId = 0;
	/**
	 * synopsisRaw holds the full trimmed synopsis, because ellipsizeSynopsis replaces the view's
	 * text with a cut copy and expanding must restore it. jsonData is empty in offline mode, which
	 * makes populateDetails skip all JSON parsing.
	 */
	private String synopsisRaw = "", jsonData = "";
	private FlexboxLayoutManager flexLayoutManager;
	private GenreAdapter genreAdapter;
	private ApiRequestTask requestTask;
	/**
	 * These are kept only so that cancelTasks can cancel them. A new load for the same slot
	 * replaces the old reference.
	 */
	private ImageLoadTask posterTask, prequelTask, sequelTask;
	private boolean isLocal = false, synopsisExpanded = false;
	private AppPrefs settings;
	private ResponseParser helper;
	/**
	 * Read once in onCreateView. Values 0, 1 and 2 choose the branch in loadImageWithFallback, and
	 * 2 also skips the stored-bytes lookup.
	 */
	private int imageMode;
	private ImageLoader imageLoader;
	/**
	 * Both are replaced on every updateActionIcons call and by the save in populateDetails. The
	 * toggle handlers in onClick flip whatever flags this record holds at that moment.
	 */
	private LibraryManager animeController;
	private CachedImage anime;
	/**
	 * populateDetails shows entries 1 and 3 as text. onClick parses entries 0 and 2 as the ids to
	 * open, so the list is read as two id/text pairs.
	 */
	private ArrayList<String> labels;
	/**
	 * Holds theme colours for groups 1 to 6 at indexes 0 to 5, filled in bindViews. applyColors
	 * treats the value -999999 as "no custom colour", and onResume compares these values to detect
	 * changes.
	 */
	private ArrayList<Integer> cachedColors = new ArrayList<>();
	private ImageView updateIcon, nameIcon, alternativeIcon, japaneseIcon, 
			startDateIcon, statusIcon, seasonIcon, endDateIcon, nextDateIcon, 
			ratingIcon, commentIcon, favoriteIcon, followIcon, waitingListIcon, 
			finishedIcon, synopsisArrow;
	private JustifyTextView synopsisText;
	private RatingBar ratingBar;
	/**
	 * Last value chosen in the rating dialog, truncated to an int. It keeps that value between
	 * dialogs.
	 */
	private int userRating;

	/**
	 * Retaining the instance keeps these fields across configuration changes, while onCreateView
	 * still rebuilds the views each time.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRetainInstance(true);
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The order matters here: settings must exist before bindViews fills cachedColors, and
		// applyColors reads those colours. updateActionIcons(0) replaces anime with the record
		// looked up by animeId, so populateDetails reads that record in offline mode.
		final View view = inflater.inflate(R.layout.fragment_synopsis, container, false);
		rootView = view;
		context = getContext();
		animeId = DetailsFragment.itemId;
		isLocal = DetailsFragment.offline;
		// Online mode keeps only the raw response string, and offline mode keeps only the cached
		// record. populateDetails chooses its data source by isLocal.
		if (!isLocal)jsonData = DetailsFragment.responseJson;
		else anime = DetailsFragment.detail;

		settings = new AppPrefs();
		helper = new ResponseParser(context);
		imageMode = settings.getOptimizationShowValue(context);

		bindViews(view);
		bindListeners();
		applyColors(0, true);
		updateActionIcons(0);

		populateDetails();
		return view;
	}

	/**
	 * Any running rating request or image download is cancelled whenever the fragment stops,
	 * pauses or is destroyed. A late callback therefore cannot touch views that are gone.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		cancelTasks();
	}

	@Override
	public void onPause() {
		super.onPause();
		cancelTasks();
	}

	/**
	 * This runs only after the parent flags a theme change. Each of the six groups is compared
	 * with the current setting, and changed values are stored.
	 */
	@Override
	public void onResume() {
		if (DetailsFragment.themeChanged) {
			boolean reload = false, reloadList = false;
			for (int i = 1; i <= 6; i++) {
				if (cachedColors.get(i - 1) != settings.getThemeColorByGroup(context, i, 5)) {
					cachedColors.set(i - 1, settings.getThemeColorByGroup(context, i, 5));
					// Example: a change in group 3 (index 2) alone repaints nothing, because
					// applyColors never reads index 2. Groups 1, 2, 4 and 5 trigger applyColors(1,
					// false), and group 6 only recolours the genre chips.
					if (i - 1 <= 4 && i - 1 != 2) reload = true;
					if (i - 1 == 5) reloadList = true;
				}
			}
			if (reload) applyColors(1, false);
			if (reloadList) {
				genreAdapter.loadColors();
				genreAdapter.notifyDataSetChanged();
			}
			// Clearing the flag stops later resumes from redoing the comparison.
			DetailsFragment.themeChanged = false;
		}
		super.onResume();
	}

	@Override
	public void onStart() {
		super.onStart();
	}
	
	@Override
	public void onStop() {
		super.onStop();
		cancelTasks();
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
	}

	////////////////////////
	//General UI Functions//
	////////////////////////
	private void bindViews(View view) {
		// The first part finds every view. The second resets all texts to placeholders and hides
		// optional rows and cards, so populateDetails only has to fill and show what the data
		// contains.
		gotoIcon = view.findViewById(R.id.iv_goto);
		gotoText = view.findViewById(R.id.tv_goto);
		gotoCard = view.findViewById(R.id.cv_goto);
		gotoLayout = view.findViewById(R.id.ll_goto);
		ratingLayout = view.findViewById(R.id.rl_rating);

		genresRecycler = view.findViewById(R.id.rv_genres);
		// With nested scrolling off, the genre list scrolls with the outer page instead of on its
		// own.
		genresRecycler.setNestedScrollingEnabled(false);
		genresRecycler.setHasFixedSize(true);
		flexLayoutManager = new FlexboxLayoutManager(context);
		// Wrapping with FLEX_START lets genre chips flow left to right and onto new rows instead
		// of one scrolling line.
		flexLayoutManager.setFlexWrap(FlexWrap.WRAP);
		flexLayoutManager.setJustifyContent(JustifyContent.FLEX_START);
		genresRecycler.setLayoutManager(flexLayoutManager);

		//Layouts//
		synopsisLayoutOuter = view.findViewById(R.id.rl_synopsis);
		relatedCard = view.findViewById(R.id.cv_related);
		aleatoryCard = view.findViewById(R.id.cv_aleatory);
		generalDataCard = view.findViewById(R.id.cv_general_data);
		qtyDataCard = view.findViewById(R.id.cv_qty_data);
		otherDataCard = view.findViewById(R.id.cv_other_data);
		synopsisCard = view.findViewById(R.id.cv_synopsis);
		genresCard = view.findViewById(R.id.cv_genres);
		alternativeNameLayout = view.findViewById(R.id.ll_alternative_name);
		japaneseNameLayout = view.findViewById(R.id.ll_japanese_name);
		nextEpisodeLayout = view.findViewById(R.id.ll_next_episode_date);
		prequelLayout = view.findViewById(R.id.ll_prequel);
		sequelLayout = view.findViewById(R.id.ll_sequel);
		aleatoryOneLayout = view.findViewById(R.id.ll_aleatory_one);
		aleatoryTwoLayout = view.findViewById(R.id.ll_aleatory_two);

		//ImageViews//
		synopsisArrow = view.findViewById(R.id.iv_synopsis);
		commentIcon = view.findViewById(R.id.iv_comment);
		favoriteIcon = view.findViewById(R.id.iv_favorite);
		followIcon = view.findViewById(R.id.iv_follow);
		waitingListIcon = view.findViewById(R.id.iv_waiting_list);
		finishedIcon = view.findViewById(R.id.iv_finished);
		prequelIcon = view.findViewById(R.id.iv_prequel);
		sequelIcon = view.findViewById(R.id.iv_sequel);
		ImageView aleatoryOneIcon = view.findViewById(R.id.iv_aleatory_one);
		ImageView aleatoryTwoIcon = view.findViewById(R.id.iv_aleatory_two);
		updateIcon = view.findViewById(R.id.iv_update);
		nameIcon = view.findViewById(R.id.iv_name);
		alternativeIcon = view.findViewById(R.id.iv_alternative);
		japaneseIcon = view.findViewById(R.id.iv_japanese);
		startDateIcon = view.findViewById(R.id.iv_start_date);
		endDateIcon = view.findViewById(R.id.iv_end_date);
		seasonIcon = view.findViewById(R.id.iv_season);
		statusIcon = view.findViewById(R.id.iv_status);
		nextDateIcon = view.findViewById(R.id.iv_next_date);
		ratingBar = view.findViewById(R.id.ratingBar_scd);
		ratingIcon = view.findViewById(R.id.imageView_rating_scd);
		ratingCountText = view.findViewById(R.id.textView_ratingCount_scd);

		//Texts//
		synopsisText = view.findViewById(R.id.tv_synopsis);
		seensText = view.findViewById(R.id.tv_seens);
		nameText = view.findViewById(R.id.tv_name);
		alternativeNameText = view.findViewById(R.id.tv_alternative_name);
		japaneseNameText = view.findViewById(R.id.tv_japanese_name);
		typeText = view.findViewById(R.id.tv_type);
		dataLegendText = view.findViewById(R.id.tv_data_legend);
		startDateText = view.findViewById(R.id.tv_start_date);
		durationText = view.findViewById(R.id.tv_duration);
		episodesText = view.findViewById(R.id.tv_episodes);
		seasonText = view.findViewById(R.id.tv_season);
		endDateTitleText = view.findViewById(R.id.tv_title_end_date);
		endDateText = view.findViewById(R.id.tv_end_date);
		statusText = view.findViewById(R.id.tv_status);
		prequelText = view.findViewById(R.id.tv_prequel);
		sequelText = view.findViewById(R.id.tv_sequel);
		aleatoryOneText = view.findViewById(R.id.tv_aleatory_one);
		aleatoryTwoText = view.findViewById(R.id.tv_aleatory_two);
		nextEpisodeText = view.findViewById(R.id.tv_next_episode_date);
		genresLegendText = view.findViewById(R.id.tv_genres_legend);
		durationLegendText = view.findViewById(R.id.tv_duration_legend);
		startDateLegendText = view.findViewById(R.id.tv_start_date_legend);
		seasonLegendText = view.findViewById(R.id.tv_season_legend);
		seensLegendText = view.findViewById(R.id.tv_seens_legend);
		episodesLegendText = view.findViewById(R.id.tv_episodes_legend);
		sequelLegendText = view.findViewById(R.id.tv_legend_sequel);
		prequelLegendText = view.findViewById(R.id.tv_legend_prequel);
		nextEpisodeLegendText = view.findViewById(R.id.tv_legend_next_episode_date);
		nameLegendText = view.findViewById(R.id.tv_legend_name);
		alternativeLegendText = view.findViewById(R.id.tv_legend_alternative);
		japaneseLegendText = view.findViewById(R.id.tv_legend_japanese);
		statusLegendText = view.findViewById(R.id.tv_legend_status);
		synopsisLegendText = view.findViewById(R.id.tv_legend_synopsis);
		relatedLegendText = view.findViewById(R.id.tv_legend_related);
		aleatoryLegendText = view.findViewById(R.id.tv_legend_aleatory);
		generalDataLayout = view.findViewById(R.id.ll_general_data);
		qtyDataLayout = view.findViewById(R.id.ll_qty_data);
		otherDataLayout = view.findViewById(R.id.ll_other_data);
		synopsisContainer = view.findViewById(R.id.ll_synopsis);
		genresLayout = view.findViewById(R.id.ll_genres);
		relatedLayout = view.findViewById(R.id.ll_related);
		aleatoryLayout = view.findViewById(R.id.ll_aleatory);

		try{
			synopsisText.setText(R.string.synopsis_text);
		} catch(Exception ignored){}
		nameText.setText("");
		alternativeNameText.setText("");
		japaneseNameText.setText("");
		alternativeNameText.setVisibility(View.GONE);
		japaneseNameText.setVisibility(View.GONE);
		alternativeNameLayout.setVisibility(View.GONE);
		japaneseNameLayout.setVisibility(View.GONE);
		nextEpisodeLayout.setVisibility(View.GONE);
		prequelLayout.setVisibility(View.GONE);
		sequelLayout.setVisibility(View.GONE);
		aleatoryOneLayout.setVisibility(View.GONE);
		aleatoryTwoLayout.setVisibility(View.GONE);
		relatedCard.setVisibility(View.GONE);
		aleatoryCard.setVisibility(View.GONE);
		typeText.setText(R.string.type);
		startDateText.setText("---");
		durationText.setText("??");
		seensText.setText("0");
		episodesText.setText("0");
		seasonText.setText("");
		statusText.setText("");
		nextEpisodeText.setText("");
		endDateText.setText("---");
		startDateText.setText("---");
		prequelText.setText("");
		sequelText.setText("");
		aleatoryOneText.setText("");
		aleatoryTwoText.setText("");

		// Appends groups 1 to 6 at indexes 0 to 5. This must run before applyColors and onResume
		// read the list.
		for(int i = 1; i <= 6; i++) cachedColors.add(settings.getThemeColorByGroup(context, i, 5));
		labels = SeriesPicker.pickRandomTitles(getContext());
	}

	/**
	 * In online mode it parses the response and reads each field from the nested "anime" object.
	 * In offline mode it reads the cached record, and in every other case a field falls back to ""
	 * or 0. The whole body sits in one catch-all, so a missing key or a bad number stops it
	 * silently. Views after the failing step keep their placeholders from bindViews.
	 */
	@SuppressLint("SetTextI18n")
	private void populateDetails() {
		// Entries 1 and 3 are display texts. Their ids sit at 0 and 2 and are used in onClick.
		aleatoryOneText.setText(labels.get(1));
		aleatoryTwoText.setText(labels.get(3));
		try {
			boolean exists = false;
			JSONObject json = null;
			int episodesCount = 0;
			if(!TextUtils.isEmpty(jsonData)){
				json = new JSONObject(jsonData);
				episodes = json.getJSONArray("episodes");
				episodesCount = episodes.length();
				// The nested "anime" object is re-parsed from its string form, and every later
				// field read uses this object instead of the outer response.
				json = new JSONObject(json.get("anime").toString());
				exists = true;
			}
			// Each field follows the same pattern: record if offline, JSON value if parsed, else
			// "". The non-short-circuit & gives the same result as && here, and exists is only set
			// after json is assigned, so it alone implies a parsed object.
			final String type = isLocal ? anime.getType()
					: ((json != null) & exists) 
							? json.get("type").toString() : "";
			final String name = isLocal ? anime.getName() 
					: ((json != null) & exists) 
							? json.get("name").toString() : "";
			final String alternativeName = isLocal ? anime.getAlternativeName()
					: (exists) 
							? json.get("alternative_name").toString() : "";
			final String japaneseName = isLocal ? anime.getJapaneseName()
					: ((json != null) & exists)
							? json.get("japanese_name").toString() : "";
			final String synopsis = isLocal ? anime.getSynopsis()
					: ((json != null) & exists)
							? json.get("synopsis").toString() : "";
			final String duration = isLocal ? anime.getDuration()
					: ((json != null) & exists)
							? json.get("duration").toString() : "";
			// Online, the episode count is the length of the episodes array, not a field of the
			// anime object.
			final int episodes = isLocal ? anime.getEpisodes() 
					: episodesCount;
			final String seens = isLocal ? anime.getSeens()
					: ((json != null) & exists)
							? json.get("seens").toString() : "";
			final String startDate = isLocal ? anime.getStartDate()
					: ((json != null) & exists)
							? json.get("start_date").toString() : "";
			final String status = isLocal ? anime.getStatus()
					: ((json != null) & exists)
							? json.get("status").toString() : "";
			final String genres = isLocal ? anime.getGenres()
					: ((json != null) & exists)
							? json.get("genres").toString() : "";
			final String season = isLocal ? anime.getSeason()
					: ((json != null) & exists)
							? json.get("season").toString() : "";
			final String endDate = isLocal ? anime.getEndDate(): ((json != null) & exists) ? json.get("end_date").toString() : "";
			// The value must parse as a long. A value of 0 keeps the next-episode row hidden
			// below.
			final long nextEpDate = isLocal ? anime.getNextEpisodeDate()
					: ((json != null) & exists) 
							? Long.parseLong(json.get("next_episode_date").toString()) : 0;
			final String rating = isLocal ? String.valueOf(anime.getRating()) 
					: ((json != null) & exists) ? json.get("rating").toString() : "";
			final String sequelName = isLocal ? anime.getSequel()
					: ((json != null) & exists)
							? json.get("sequel").toString() : "";
			final String prequelName = isLocal ? anime.getPrequel()
					: ((json != null) & exists)
							? json.get("prequel").toString() : "";

			// Writes the kind into the parent's static state. A non-numeric kind_content throws
			// and ends populateDetails.
			DetailsFragment.previousId = isLocal ? anime.getKind()
					: ((json != null) & exists) 
							? Integer.parseInt(json.get("kind_content").toString()) : 0;

			//assignment//
			typeText.setText(type);
			nameText.setText(name);
			// The alternative and original-name rows appear only when they have text, and they
			// stay hidden from bindViews otherwise.
			if(!TextUtils.isEmpty(alternativeName)){
				alternativeNameText.setText(alternativeName);
				alternativeNameText.setVisibility(View.VISIBLE);
				alternativeNameLayout.setVisibility(View.VISIBLE);
			}
			if(!TextUtils.isEmpty(japaneseName)){
				japaneseNameText.setText(japaneseName);
				japaneseNameText.setVisibility(View.VISIBLE);
				japaneseNameLayout.setVisibility(View.VISIBLE);
			}
			// Trimmed text is stored before ellipsizing, so expanding can show the full synopsis
			// again.
			try{
				if(!TextUtils.isEmpty(synopsis)){
					synopsisRaw = synopsis;
					synopsisRaw = synopsisRaw.trim();
					synopsisText.setText(synopsisRaw);
					ellipsizeSynopsis();
				} else synopsisText.setText("");
			} catch (Exception ignored){}
			// For example, "24" is shown as "24 min.". An empty duration still shows " min.".
			durationText.setText(duration + " min.");
			episodesText.setText(String.valueOf(episodes));
			seensText.setText(helper.formatCount(seens));
			startDateText.setText(startDate);
			statusText.setText(status);
			// Genres are split on commas without trimming, so "Action, Drama" gives "Action" and "
			// Drama". An empty string gives one empty chip, which onGenreSelected ignores when
			// clicked.
			genreAdapter = new GenreAdapter(this, Arrays.asList(genres.split(",")), context);
			genresRecycler.setAdapter(genreAdapter);
			seasonText.setText(season);
			// The "---" placeholder is kept when no end date exists.
			if(!TextUtils.isEmpty(endDate)) endDateText.setText(endDate);
			if(nextEpDate != 0){
				DateUtils dateUtils = new DateUtils(context);
				// The date is shown as formatDate's output followed by the day name in
				// parentheses.
				nextEpisodeText.setText(dateUtils.formatDate(nextEpDate) + " (" 
								+ dateUtils.getDayName(nextEpDate) + ")");
				nextEpisodeLayout.setVisibility(View.VISIBLE);
			}
			// JSON null turns into the text "null" through toString, so it is rejected along with
			// empty. A value such as "4.5" sets the bar and the count label to 4.5.
			if(!TextUtils.isEmpty(rating) && !rating.equals("null")){
				ratingBar.setRating(Float.parseFloat(rating));
				ratingCountText.setText(rating);
			}


			//Load images//
			imageLoader = new ImageLoader(context);

			// The random-titles card is always shown once the data is parsed, whether or not
			// related titles exist.
			settings.setCanFanImg(context, true);
			aleatoryCard.setVisibility(View.VISIBLE);
			aleatoryOneLayout.setVisibility(View.VISIBLE);
			aleatoryTwoLayout.setVisibility(View.VISIBLE);
			aleatoryOneText.setVisibility(View.VISIBLE);
			aleatoryTwoText.setVisibility(View.VISIBLE);

			// The sequel row appears only for a real name. The cover name is id plus extension,
			// for example 57 and "jpg" give "57.jpg". With no extension the name stays empty and
			// loadPoster does nothing, leaving the layout's icon.
			if(!TextUtils.isEmpty(sequelName) && !sequelName.equals("null")){
				sequelText.setText(sequelName);
				sequelLayout.setVisibility(View.VISIBLE);
				relatedCard.setVisibility(View.VISIBLE);
				sequelId = isLocal ? anime.getSequelId() 
						: ((json != null)& exists) 
								? Integer.parseInt(json.get("sequel_id").toString()) : 0;
				String ext;
				if(isLocal){
					CachedImage related = new LibraryManager(context).findAnimeById(sequelId);
					ext = related != null ? related.getExtCover() : "";
				} else ext = ((json != null) & exists) 
								? json.get("sequel_ext_cover").toString() : "";
				String image = !TextUtils.isEmpty(ext) ? sequelId + "." + ext : "";
				loadPoster(sequelIcon, image, sequelId, 3);
			}
			// The prequel uses the same steps as the sequel, with position 2 so loadPoster
			// prefixes "featureds/" and stores the task as prequelTask.
			if(!TextUtils.isEmpty(prequelName) && !prequelName.equals("null")){
				prequelText.setText(prequelName);
				prequelLayout.setVisibility(View.VISIBLE);
				relatedCard.setVisibility(View.VISIBLE);
				aleatoryCard.setVisibility(View.VISIBLE);
				prequelId = isLocal ? anime.getPrequelId() 
						: ((json != null)& exists) ? Integer.parseInt(json.get("prequel_id").toString()) : 0;
				String ext;
				if(isLocal){
					CachedImage related = new LibraryManager(context).findAnimeById(prequelId);
					ext = related != null ? related.getExtCover() : "";
				} else ext = ((json != null) & exists) ? json.get("prequel_ext_cover").toString() : "";
				String image = !TextUtils.isEmpty(ext) ? prequelId + "." + ext : "";
				loadPoster(prequelIcon, image, prequelId, 2);
			}
			// Online data is saved to the library, and the saved record becomes anime, so later
			// toggles and image saves find it by animeId.
			if(!isLocal && ((json != null) & exists)){
				animeController = new LibraryManager(context);
				anime = animeController.saveAnimeFromJson(animeId, json, this.episodes.toString(), episodesCount);
			}

			if(getActivity() != null) ((MainActivity) getActivity()).setTitleText(name);

			// When the response carries user flags, all four are copied into the library. This
			// needs follow, watch_after and finished to be present too, since getBoolean throws on
			// a missing key and ends the method.
			if(((json != null) & exists) && json.has("favorite")){
				animeController.setAnimeFavorite(animeId, json.getBoolean("favorite"));
				animeController.setAnimeFollow(animeId, json.getBoolean("follow"));
				animeController.setAnimeWatchAfter(animeId, json.getBoolean("watch_after"));
				animeController.setAnimeSeen(animeId, json.getBoolean("finished"));
				updateActionIcons(0);
			} else if(isLocal) updateActionIcons(0);

			// Offline the poster is a stored file path, and online it is the full image URL.
			// Position 0 keeps loadPoster from adding the "featureds/" prefix.
			String filePath = isLocal ? "promotionals/" + animeId + "." + anime.getImageExt()
					: (exists & ((json != null))) ? json.get("img_large_url").toString() : "";
			loadPoster(((MainActivity) getActivity()).parallaxImage, filePath, animeId, 0);
		} catch (Exception ignored){}
	}

	/**
	 * The only ApiRequestTask this class starts is the rating submission in bindListeners.
	 * ResponseParser returns a success flag at index 0 and the payload or error text at index 1.
	 */
	@Override
	public void asyncRequestCompleted(JSONObject result, int requestId, int requestSubId) {
		ArrayList<Object> objects = new ResponseParser(context).parse(String.valueOf(result), 0, "De momento no hay capítulos.");
		if ((boolean) objects.get(0)) {
			try {
				JSONObject response = new JSONObject(objects.get(1).toString());
				Toast.makeText(getActivity(), response.get("msg").toString(), Toast.LENGTH_LONG).show();
				final float ratingAverage = Float.parseFloat(response.get("rating_avg").toString());
				// An average of 0 or less leaves the bar and label as they were.
				if(ratingAverage > 0) {
					ratingBar.setRating(ratingAverage);
					ratingCountText.setText(String.valueOf(ratingAverage));
				}
			} catch (JSONException ignored) {}
		} else if(rootView != null) {
			showSnackbar(objects.get(1).toString());
		}
	}

	/**
	 * Start, retry, error, URL, progress and image-error callbacks are left empty, so these events
	 * change nothing on screen.
	 */
	@Override
	public void asyncRequestStarted(int requestId, int requestSubId) {}
	@Override
	public void asyncRequestTryAgain(int requestId, int requestSubId, int hostIndex) {}
	@Override
	public void asyncRequestWithError(String error, int requestId, int requestSubId) {}
	@Override
	public void onUrlResolved(String url, int imageType, int origin) {}
	@Override
	public void onDownloadProgress(int done, int total) {}
	@Override
	public void onImageError(String message, int imageType, int origin) {}

	@Override
	public void onClick(View v) {
		// Navigation goes through the parent DetailsFragment. Each branch checks for null, so
		// clicks do nothing while detached.
		DetailsFragment parentFragment = (DetailsFragment)getParentFragment();
		switch (v.getId()) {
			case R.id.ll_prequel:
			case R.id.tv_prequel:
			case R.id.tv_legend_prequel:
				if(parentFragment != null) parentFragment.openDetails(prequelId);
				break;
			case R.id.ll_sequel:
			case R.id.tv_sequel:
			case R.id.tv_legend_sequel:
				if(parentFragment != null) parentFragment.openDetails(sequelId);
				break;
			case R.id.ll_aleatory_one:
			case R.id.tv_aleatory_one:
				// labels entries 0 and 2 must be numeric ids, since they are parsed with
				// Integer.parseInt before opening.
				if(parentFragment != null && labels != null && labels.size() > 0) parentFragment.openDetails(Integer.parseInt(labels.get(0)));
				break;
			case R.id.ll_aleatory_two:
			case R.id.tv_aleatory_two:
				if(parentFragment != null && labels != null && labels.size() > 0) parentFragment.openDetails(Integer.parseInt(labels.get(2)));
				break;
			case R.id.iv_goto:
			case R.id.cv_goto:
				// Switches the parent's static pager to page 1.
				DetailsFragment.pager.setCurrentItem(1);
				break;
			case R.id.rl_synopsis:
			case R.id.iv_synopsis:
				// Expanding first puts back the full text that ellipsizeSynopsis cut. Collapsing
				// cuts it again and animates back to 4 lines.
				if(!synopsisExpanded){
					synopsisArrow.setImageResource(R.drawable.ic_arrow_up_black);
					synopsisText.setText(synopsisRaw);
					expandSynopsis(synopsisText);
				} else {
					synopsisArrow.setImageResource(R.drawable.ic_arrow_down_black);
					ellipsizeSynopsis();
					collapseSynopsis(synopsisText, 4);
				}
				break;
			case R.id.iv_comment:
				Intent commentIntent = new Intent(getActivity(), FbCommentsActivity.class);
				commentIntent.putExtra("comment", "a" + animeId);
				startActivity(commentIntent);
				break;
			// Each toggle follows the same steps: flip the flag on the current record, write it,
			// start a sync, refresh one icon and confirm with a snackbar. Modes 1 to 4 (favorite,
			// follow, waiting list, finished) match updateActionIcons' indexes. Any exception,
			// such as no stored record, shows a toast instead.
			case R.id.iv_favorite:
				try {
					boolean isFavorite = !anime.isFavorite();
					animeController.setAnimeFavorite(animeId, isFavorite);
					animeController.startSyncTaskWithMode(animeId, isFavorite, 1, context);
					updateActionIcons(1);
					int message = isFavorite ? R.string.add_to_favorites : R.string.remove_from_favorites;
					showSnackbar(context.getResources().getString(message));
				} catch (Exception ignored) {
					Toast.makeText(context, "Hubo un error inesperado al guardar como favorito", Toast.LENGTH_SHORT).show();
				}
				break;
			case R.id.iv_finished:
				try {
					boolean isFinished = !anime.isFinished();
					animeController.setAnimeSeen(animeId, isFinished);
					animeController.startSyncTaskWithMode(animeId, isFinished, 4, context);
					updateActionIcons(4);
					int message = isFinished ? R.string.add_to_finished : R.string.remove_from_finished;
					showSnackbar(context.getResources().getString(message));
				} catch (Exception ignored) {
					Toast.makeText(context, "Hubo un error inesperado al guardar como terminado", Toast.LENGTH_SHORT).show();
				}
				break;
			case R.id.iv_follow:
				try {
					boolean isFollow = !anime.isFollowing();
					animeController.setAnimeFollow(animeId, isFollow);
					animeController.startSyncTaskWithMode(animeId, isFollow, 2, context);
					updateActionIcons(2);
					int message = isFollow ? R.string.follow : R.string.remove_from_follow;
					showSnackbar(context.getResources().getString(message));
				} catch (Exception ignored) {
					Toast.makeText(context, "Hubo un error inesperado al guardar como seguir", Toast.LENGTH_SHORT).show();
				}
				break;
			case R.id.iv_waiting_list:
				try {
					boolean isWaiting = !anime.isWaitingList();
					animeController.setAnimeWatchAfter(animeId, isWaiting);
					animeController.startSyncTaskWithMode(animeId, isWaiting, 3, context);
					updateActionIcons(3);
					int message = isWaiting ? R.string.waiting_list : R.string.remove_from_waiting_list;
					showSnackbar(context.getResources().getString(message));
				} catch (Exception ignored) {
					Toast.makeText(context, "Hubo un error inesperado al guardar como lista de espera", Toast.LENGTH_SHORT).show();
				}
				break;

			// The update icon is hidden while the parent reloads. It comes back here only if the
			// reload call throws.
			case R.id.iv_update:
				try{
					updateIcon.setVisibility(View.INVISIBLE);
					if(parentFragment != null) parentFragment.reloadDetails();
				} catch (Exception ignored){
					updateIcon.setVisibility(View.VISIBLE);
				}
				break;

		}
	}

	/**
	 * Indexes 0, 1, 3 and 4 colour card backgrounds, legend backgrounds, texts and icons. A value
	 * of -999999 means unset. With range 0 the layout's own colours stay, and with range 1 (theme
	 * change) explicit defaults are restored. For example, an unset group 1 on a theme change
	 * paints cards white and resets the rating block's drawable.
	 */
	private void applyColors(int range, boolean initialLoad){

		//Set layouts colors//
		if(cachedColors.get(0) != -999999) setCardBackground(cachedColors.get(0));
		else if(range == 1 && cachedColors.get(0) == -999999){
			setCardBackground(getResources().getColor(R.color.colorWhite));
			ratingLayout.setBackground(getResources().getDrawable(R.drawable.rate_background));
		}

		//Set legend colors//
		if(cachedColors.get(1) != -999999) setLegendBackground(cachedColors.get(1));
		else if(range == 1 && cachedColors.get(1) == -999999){
			setLegendBackground(getResources().getColor(R.color.colorWhite));
		}

		//Set texts colors//
		if(cachedColors.get(3) != -999999) setTitleColors(cachedColors.get(3));
		else if(range == 1 && cachedColors.get(3) == -999999){
			setTitleColors(getResources().getColor(R.color.md_grey_600));
		}

		//Set icons//
		if(cachedColors.get(4) != -999999) setIconTint(cachedColors.get(4));

		else if(range == 1 && cachedColors.get(4) == -999999){
			setIconTint(getResources().getColor(R.color.colorPurpleHeart));
		}
	}

	/**
	 * Applies one colour to every card and to the rating block.
	 */
	private void setCardBackground(int color){
		ratingLayout.setBackgroundColor(color);
		relatedCard.setBackgroundColor(color);
		aleatoryCard.setBackgroundColor(color);
		generalDataCard.setBackgroundColor(color);
		qtyDataCard.setBackgroundColor(color);
		otherDataCard.setBackgroundColor(color);
		synopsisCard.setBackgroundColor(color);
		genresCard.setBackgroundColor(color);
		gotoCard.setBackgroundColor(color);
	}

	/**
	 * Applies one colour to the header strip of each card.
	 */
	private void setLegendBackground(int color){
		generalDataLayout.setBackgroundColor(color);
		qtyDataLayout.setBackgroundColor(color);
		otherDataLayout.setBackgroundColor(color);
		synopsisContainer.setBackgroundColor(color);
		genresLayout.setBackgroundColor(color);
		relatedLayout.setBackgroundColor(color);
		aleatoryLayout.setBackgroundColor(color);
		gotoLayout.setBackgroundColor(color);
	}

	/**
	 * Applies one colour to every value and legend text, including the synopsis and rating count.
	 */
	private void setTitleColors(int color){
		gotoText.setTextColor(color);
		nameText.setTextColor(color);
		alternativeNameText.setTextColor(color);
		japaneseNameText.setTextColor(color);
		dataLegendText.setTextColor(color);
		synopsisText.setTextColor(color);
		nameText.setTextColor(color);
		alternativeNameText.setTextColor(color);
		japaneseNameText.setTextColor(color);
		typeText.setTextColor(color);
		startDateText.setTextColor(color);
		durationText.setTextColor(color);
		statusText.setTextColor(color);
		seasonText.setTextColor(color);
		endDateText.setTextColor(color);
		seensText.setTextColor(color);
		endDateTitleText.setTextColor(color);
		episodesText.setTextColor(color);
		prequelText.setTextColor(color);
		sequelText.setTextColor(color);
		aleatoryOneText.setTextColor(color);
		aleatoryTwoText.setTextColor(color);
		nextEpisodeText.setTextColor(color);
		genresLegendText.setTextColor(color);
		durationLegendText.setTextColor(color);
		startDateLegendText.setTextColor(color);
		seasonLegendText.setTextColor(color);
		seensLegendText.setTextColor(color);
		episodesLegendText.setTextColor(color);
		sequelLegendText.setTextColor(color);
		prequelLegendText.setTextColor(color);
		nextEpisodeLegendText.setTextColor(color);
		ratingCountText.setTextColor(color);
		nextEpisodeLegendText.setTextColor(color);
		nameLegendText.setTextColor(color);
		alternativeLegendText.setTextColor(color);
		japaneseLegendText.setTextColor(color);
		statusLegendText.setTextColor(color);
		synopsisLegendText.setTextColor(color);
		relatedLegendText.setTextColor(color);
		aleatoryLegendText.setTextColor(color);
	}

	/**
	 * Tints every icon that applyColors controls with a colour filter.
	 */
	private void setIconTint(int color){
		ratingIcon.setColorFilter(color);
		updateIcon.setColorFilter(color);
		gotoIcon.setColorFilter(color);
		nameIcon.setColorFilter(color);
		alternativeIcon.setColorFilter(color);
		japaneseIcon.setColorFilter(color);
		synopsisArrow.setColorFilter(color);
		favoriteIcon.setColorFilter(color);
		followIcon.setColorFilter(color);
		waitingListIcon.setColorFilter(color);
		finishedIcon.setColorFilter(color);
		commentIcon.setColorFilter(color);
		startDateIcon.setColorFilter(color);
		endDateIcon.setColorFilter(color);
		seasonIcon.setColorFilter(color);
		statusIcon.setColorFilter(color);
		nextDateIcon.setColorFilter(color);
	}

	/**
	 * Nothing loads when images are turned off, the uri is empty or the id is not positive.
	 * Positions 2 (prequel) and 3 (sequel) prefix "featureds/", for example "57.jpg" becomes
	 * "featureds/57.jpg", while position 0 uses the uri unchanged.
	 */
	private void loadPoster(final ImageView view, final String uri, final int id, final int position){
		if(settings.isImageShow(context) && !TextUtils.isEmpty(uri) && id > 0){
			settings.setCanFanImg(context, true);
			String route = position > 0 ? "featureds/" + uri : uri;
			loadImageWithFallback(view, route, id, position);
		}
	}

	/**
	 * imageMode 2 skips the local library. Otherwise a stored poster or thumbnail is tried first.
	 * On a miss, mode 0 shows the placeholder and starts an ImageLoadTask whose result arrives in
	 * onImageDownloaded. Modes 1 and 2 try Picasso's offline cache.
	 */
	private void loadImageWithFallback(final ImageView view, final String url, final int id, final int position){
		// Any exception ends the cascade quietly and leaves the view's current image.
		try {
			boolean loaded = false;
			if(imageMode != 2) loaded = loadCachedImage(view, id, position);
			if(!loaded){
				switch(imageMode){
					case 0:
						view.setImageResource(R.drawable.anime_folder_icon);
						// Only positions 0, 2 and 3 start a task, and each task goes in its own
						// field so cancelTasks can stop it.
						if(position == 0) {
							posterTask = new ImageLoadTask(this, context, 5, 2, position, url);
							posterTask.execute();
						} else if(position == 2) {
							prequelTask = new ImageLoadTask(this, context, 5, 1, position, url);
							prequelTask.execute();
						} else if(position == 3) {
							sequelTask = new ImageLoadTask(this, context, 5, 1, position, url);
							sequelTask.execute();
						}
						break;
					// Mode 1 falls through to the shared Picasso branch. On an offline miss, mode
					// 2 loads the URL plainly, while mode 1 uses loadImage, which also stores the
					// result in the library.
					case 1:

					case 2: 	//-> Read from picasso cache
						imageLoader.getPicasso().load(imageLoader
								.resolveUrl(url))
								.error(R.drawable.anime_folder_icon)
								.networkPolicy(NetworkPolicy.OFFLINE)
								.fit()
								.placeholder(R.drawable.anime_folder_icon)
								.into(view, new Callback() {
									@Override
									public void onSuccess() {}
									@Override
									public void onError(Exception e) {
										if(imageMode == 2) loadImageUrl(view, url);
										else loadImage(view, url, id, position);
									}
								});
						break;
				}
			}
		} catch(Exception ignored) { }
	}

	/**
	 * This plain network load uses no fit and a different error drawable, and it saves nothing to
	 * the library.
	 */
	private void loadImageUrl(final ImageView view, final String url) {
		try{ imageLoader.getPicasso().load(imageLoader.resolveUrl(url))
				.placeholder(R.drawable.anime_folder_icon)
				.error(R.drawable.laicon_folder)
				.into(view);
		} catch(Exception ignored){}
	}

	/**
	 * The network load is fitted to the view. On success the displayed drawable is converted to a
	 * bitmap and saved as type 2 for the main poster (position 0) or type 1 for related covers,
	 * unless the record already holds that image.
	 */
	private void loadImage(final ImageView view, final String url, final int id, final int position) {
		try {
			imageLoader.getPicasso().load(imageLoader.resolveUrl(url))
					.error(R.drawable.anime_folder_icon)
					.fit()
					.placeholder(R.drawable.anime_folder_icon)
					.into(view, new Callback() {
						@Override
						public void onSuccess() {
							try{
								Bitmap image = helper.toBitmap(view.getDrawable());
								if (image != null && !image.isRecycled()) {
									LibraryManager controller = new LibraryManager(context);
									CachedImage anime = controller.findAnimeById(id);
									//discriminate type of image//
									int imageType = position == 0 ? 2 : 1;
									boolean exists = anime != null && ((position == 0) ? anime.hasPoster() : anime.hasImage());
									//if exists don't save again//
									if (anime == null || !exists) controller.saveCoverImage(id, image, imageType);
								}
							}catch (Exception ignored){}
						}
						@Override
						public void onError(Exception e) {}
					});
		} catch(Exception ignored) {
		}
	}

	/**
	 * Position 0 reads poster bytes and other positions read cover bytes. It returns true only
	 * after a bitmap is set, and any exception returns false so the caller falls back.
	 */
	private boolean loadCachedImage(ImageView view, int animeId, int location) {
		boolean loaded = false;
		try {
			final CachedImage anime = animeController.findAnimeById(animeId);
			final boolean imageExists = (location == 0) ? anime.hasPoster() : anime.hasImage();
			if(anime != null && imageExists){
				byte[] rawImage = (location == 0) ? anime.getPosterBytes() : anime.getImageBytes();
				view.setImageBitmap(BitmapFactory.decodeByteArray(rawImage, 0, rawImage.length));
				loaded = true;
			}
		} catch(Exception ignored) { }
		return loaded;
	}

	/**
	 * The text must be laid out before its line count is known, so this waits for one global
	 * layout pass. The listener removes itself first, so the setText inside does not run it again.
	 */
	private void ellipsizeSynopsis(){
		synopsisText.getViewTreeObserver()
			.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener(){
				@Override
				public void onGlobalLayout() {
					synopsisText.getViewTreeObserver().removeOnGlobalLayoutListener(this);
					// The cut ends at the end of the fourth line (index 3), less 3 characters to
					// make room for "...". For example, a fourth line ending at 300 keeps 297
					// characters plus "...".
					if (synopsisText.getLineCount() > 4) {
						int lineEndIndex = synopsisText.getLayout().getLineEnd(3);
						String text = synopsisText.getText()
										.subSequence(0, lineEndIndex - 3) + "...";
						synopsisText.setText(text);
					}
				}});
	}

	/**
	 * Animating maxLines to 999 lets the full text show in practice, over 200 ms.
	 */
	private void expandSynopsis(TextView textView){
		ObjectAnimator animation = ObjectAnimator
				.ofInt(textView, "maxLines", 999)
				.setDuration(200);
		animation.start();
		synopsisExpanded = true;
	}

	/**
	 * This animates maxLines back to the given count, 4 from onClick, and clears the flag so the
	 * next click expands.
	 */
	private void collapseSynopsis(TextView textView, int numLines){
		ObjectAnimator animation = ObjectAnimator
				.ofInt(textView, "maxLines", numLines)
				.setDuration(200);
		animation.start();
		synopsisExpanded = false;
	}

	/**
	 * Origin 0 sets the parent's parallax poster and saves it as type 2 for this title. Origin 2
	 * sets the prequel cover, and any other origin sets the sequel cover, each saved as type 1
	 * under its own id. A save happens only when no record exists or the record lacks that image,
	 * and nothing happens while detached.
	 */
	@Override
	public void onImageDownloaded(Bitmap result, int imageType, int origin) {
		try{
			if(getActivity() != null){
				int animeId = this.animeId;
				LibraryManager controller = new LibraryManager(context);
				CachedImage saved = controller.findAnimeById(animeId);
				boolean hasImage;
				int type = 1;
				if(origin == 0){
					hasImage = saved != null && saved.hasPoster();
					((MainActivity)getActivity()).setParallaxImage(result);
					type = 2;
				} else if(origin == 2) {
					saved = controller.findAnimeById(prequelId);
					hasImage = saved != null && saved.hasImage();
					animeId = prequelId;
					prequelIcon.setImageBitmap(result);
				} else {
					saved = controller.findAnimeById(sequelId);
					hasImage = saved != null && saved.hasImage();
					animeId = sequelId;
					sequelIcon.setImageBitmap(result);
				}
				if(saved == null || !hasImage)controller.saveCoverImage(animeId, result, type);
			}
		} catch(Exception ignored){}
	}

	@Override
	public void onGenreSelected(String name) {
		// Empty names, such as the single chip from a blank genres string, are ignored.
		if(!TextUtils.isEmpty(name)){
			DetailsFragment parentFragment = (DetailsFragment)getParentFragment();
			if(parentFragment != null) {
				parentFragment.openGenre(name);
			}
		}
	}

	/**
	 * This fragment is the click listener for every tappable view, and onClick tells them apart by
	 * id.
	 */
	private void bindListeners() {
		synopsisArrow.setOnClickListener(this);
		synopsisLayoutOuter.setOnClickListener(this);
		commentIcon.setOnClickListener(this);
		prequelText.setOnClickListener(this);
		prequelLegendText.setOnClickListener(this);
		prequelLayout.setOnClickListener(this);
		sequelText.setOnClickListener(this);
		sequelLegendText.setOnClickListener(this);
		sequelLayout.setOnClickListener(this);
		favoriteIcon.setOnClickListener(this);
		followIcon.setOnClickListener(this);
		waitingListIcon.setOnClickListener(this);
		finishedIcon.setOnClickListener(this);
		updateIcon.setOnClickListener(this);
		gotoIcon.setOnClickListener(this);
		gotoCard.setOnClickListener(this);
		aleatoryOneText.setOnClickListener(this);
		aleatoryTwoText.setOnClickListener(this);
		aleatoryOneLayout.setOnClickListener(this);
		aleatoryTwoLayout.setOnClickListener(this);

		// The rating bar starts at 0 until populateDetails or a rating response sets it.
		ratingBar.setRating(0f);
		ratingIcon.setOnClickListener(view -> {
			AppPrefs appPrefs = new AppPrefs();

			// Element 0 of the session info must be numeric, and 0 means no logged-in user.
			int userId = Integer.parseInt(appPrefs.getSessionInfo(context)
					.get(0));
			//-----When user is not logged in-----
			if (userId == 0) {
				new AppDialogs(getActivity()).showLoginPrompt();
			} else {
				Dialog rateDialog = new Dialog(getActivity());
				rateDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				rateDialog.setContentView(R.layout.dialogbox_rating);
				rateDialog.getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				Button okButton = rateDialog.findViewById(R.id.button_dialogBox_rating);
				RatingBar ratingBar = rateDialog.findViewById(R.id.ratingBar_dialogbox_comment);
				// Fractional ratings are truncated, for example 3.5 becomes 3.
				ratingBar.setOnRatingBarChangeListener((ratingBar1, rating, fromUser) -> {
					userRating = (int) rating;
				});
				okButton.setOnClickListener(view1 -> {
					Toast.makeText(context, "Enviando calificación", Toast.LENGTH_LONG).show();
					//extract params
					ArrayList<String> params = new ArrayList<>(Arrays.asList(String.valueOf(animeId),String.valueOf(userRating)));
					requestTask = new ApiRequestTask(this, context, 17, 20, 10, params);
					requestTask.execute();
					rateDialog.dismiss();
				});
				rateDialog.show();
			}
		});
	}

	/**
	 * Only tasks that were started are cancelled, with interruption allowed, and any exception is
	 * ignored.
	 */
	private void cancelTasks() {
		try{
			if(requestTask != null) requestTask.cancel(true);
			if(posterTask != null) posterTask.cancel(true);
			if(prequelTask != null) prequelTask.cancel(true);
			if(sequelTask != null) sequelTask.cancel(true);
		} catch(Exception ignored){}
	}

	/**
	 * The snackbar attaches to the activity's content view and is skipped while detached.
	 */
	private void showSnackbar(String message) {
		try {
			if(getActivity() != null) Snackbar.make(getActivity().findViewById(android.R.id.content),
					message, Snackbar.LENGTH_LONG).show();
		} catch (Exception ignored) {}
	}
	
	/**
	 * The record is reloaded from the library on every call, replacing both anime and
	 * animeController. Index 0 refreshes all four icons and 1 to 4 refresh one each. With no
	 * stored record all four are hidden, so the toggles exist only for saved titles.
	 */
	private void updateActionIcons(int index) {
		animeController = new LibraryManager(context);
		anime = animeController.findAnimeById(animeId);
		if(anime != null) {
			favoriteIcon.setVisibility(View.VISIBLE);
			followIcon.setVisibility(View.VISIBLE);
			waitingListIcon.setVisibility(View.VISIBLE);
			finishedIcon.setVisibility(View.VISIBLE);

			if (index == 0 || index == 1) {
				if (anime.isFavorite())
					favoriteIcon.setImageResource(R.drawable.ic_favorite);
				else favoriteIcon.setImageResource(R.drawable.ic_favorite_border);
			}

			if (index == 0 || index == 2) {
				if (anime.isFollowing())
					followIcon.setImageResource(R.drawable.ic_check);
				else followIcon.setImageResource(R.drawable.ic_pause_circle_outline);
			}

			if (index == 0 || index == 3) {
				if (anime.isWaitingList())
					waitingListIcon.setImageResource(R.drawable.ic_bookmark);
				else waitingListIcon.setImageResource(R.drawable.ic_bookmark_border);
			}

			if (index == 0 || index == 4) {
				if (anime.isFinished()) finishedIcon.setImageResource(R.drawable.ic_label);
				else finishedIcon.setImageResource(R.drawable.ic_label_outline);
			}
		} else{
			favoriteIcon.setVisibility(View.GONE);
			followIcon.setVisibility(View.GONE);
			waitingListIcon.setVisibility(View.GONE);
			finishedIcon.setVisibility(View.GONE);
		}
	}
}
