/*
 * Shows one cached document in a screen that pairs a document pane with a side panel of detail
 * fragments (info, tree, changes, versions, comments and others) inside a SlidingPaneLayout. The
 * document is read from DocumentCache using the "doc_uid" intent extra in onCreate, and onDestroy
 * drops that cache entry. The menu entries are built once from the loaded publication and its
 * relations, and each entry's position is stored in menuIndexMap. That way option-menu ids, list
 * positions and selectedIndex all use the same numbers. Clicks from the menu list, the option menu
 * and links in the document web view all end by replacing the fragment in the detail container and
 * opening the pane. selectedIndex and the pane state are written back into the intent on save and
 * read again on create, and onStart adds only the fragments that are not already present.
 */
package com.ixleria.ldms.android.activity;

import android.animation.LayoutTransition;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.SlidingPaneLayout;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.ixleria.ldms.android.App;
import com.ixleria.ldms.android.DocumentCache;
import com.ixleria.ldms.android.R;
import com.ixleria.ldms.android.adapter.document.DocumentMenuAdapter;
import com.ixleria.ldms.android.api.ClientAPI;
import com.ixleria.ldms.android.api.model.ServiceException;
import com.ixleria.ldms.android.api.model.comments.Comment;
import com.ixleria.ldms.android.api.model.document.Document;
import com.ixleria.ldms.android.api.model.document.DocumentPublication;
import com.ixleria.ldms.android.api.model.document.PartStatistic;
import com.ixleria.ldms.android.api.model.home.ItemValue;
import com.ixleria.ldms.android.api.service.common.ScreenLocker;
import com.ixleria.ldms.android.api.service.common.ServiceCallback;
import com.ixleria.ldms.android.api.service.common.ServiceErrorCode;
import com.ixleria.ldms.android.api.service.common.json.JsonCommand;
import com.ixleria.ldms.android.api.service.model.Meta;
import com.ixleria.ldms.android.fragment.comment.UpdateCommentFragment;
import com.ixleria.ldms.android.fragment.document.DocumentFragment;
import com.ixleria.ldms.android.fragment.document.DocumentMenuFragment;
import com.ixleria.ldms.android.fragment.document.menu.DocumentBackReferencesFragment;
import com.ixleria.ldms.android.fragment.document.menu.DocumentChangesFragment;
import com.ixleria.ldms.android.fragment.document.menu.DocumentChooseVersionFragment;
import com.ixleria.ldms.android.fragment.document.menu.DocumentCommentsInfoFragment;
import com.ixleria.ldms.android.fragment.document.menu.DocumentExplanationFragment;
import com.ixleria.ldms.android.fragment.document.menu.DocumentHelperFragment;
import com.ixleria.ldms.android.fragment.document.menu.DocumentInfoFragment;
import com.ixleria.ldms.android.fragment.document.menu.DocumentResolvedIssuesFragment;
import com.ixleria.ldms.android.fragment.document.menu.DocumentTreeFragment;
import com.ixleria.ldms.android.fragment.document.menu.DocumentUserCommentsFragment;
import com.ixleria.ldms.android.listener.LoadingListener;
import com.ixleria.ldms.android.model.document.DocumentMenuItem;
import com.ixleria.ldms.android.model.document.DocumentMenuItemType;
import com.ixleria.ldms.android.utils.ConnectionChecker;
import com.ixleria.ldms.android.utils.CustomToast;
import com.ixleria.ldms.android.utils.DocumentUtils;
import com.ixleria.ldms.android.utils.PDFTools;
import com.ixleria.ldms.android.utils.StringUtils;
import com.google.analytics.tracking.android.EasyTracker;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

public class DocumentActivity extends BaseActivity implements DocumentMenuFragment.OnMenuItemClickListener, UpdateCommentFragment.OnCommentUpdateListener, DocumentTreeFragment.OnTreeNodeClickListener,
        DocumentFragment.OnWebViewLinkClickListener, LoadingListener {
	/**
	 * Position of the detail entry currently shown, matching the values in menuIndexMap; -1 means
	 * none yet, and initLayout then shows INFO and sets it to 0.
	 */
	private int selectedIndex = -1;
	/**
	 * Part key to part title of the loaded publication, used to fill "part_title" when a web-view
	 * link opens a per-part panel; a part id that is not present yields a null title.
	 */
	private HashMap<String, String> partsMap = new HashMap<String, String>();
	/**
	 * One fragment per menu type, created on first use and reused later, so switching back to a
	 * type reuses its earlier instance with fresh arguments.
	 */
	private HashMap<DocumentMenuItemType, Fragment> detailedMenusMap = new HashMap<DocumentMenuItemType, Fragment>();
	/**
	 * Menu type to its position in documentMenuItems; positions start at 0 and rise by one in the
	 * order entries are added.
	 */
	private HashMap<DocumentMenuItemType, Integer> menuIndexMap = new HashMap<DocumentMenuItemType, Integer>();
	private List<DocumentMenuItem> documentMenuItems = new ArrayList<DocumentMenuItem>();
	/**
	 * Read from a resource bool, so it differs by device configuration; when false there is no
	 * menu list fragment and no sliding indicator, and document menu entries go into the option
	 * menu instead.
	 */
	private boolean hasMultiplePanes;
	private SlidingPaneLayout slidingPaneLayout;
	private LinearLayout slidingIndicator;
	private Document document;
	private DocumentPublication loadedPublication;
	private RelativeLayout progressBarContainer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// After the process was killed the cache is empty: no fragment is restored without its
		// document, and the activity finishes below.
		super.onCreate(DocumentCache.get(getIntent().getStringExtra("doc_uid")) == null ? null : savedInstanceState);
		// Everything below runs only after the layout is set, because the init methods look up
		// views such as the sliding layout and the progress overlay.
		setContentView(R.layout.document_view_layout);
		setTitle(getResources().getString(R.string.title_activity_document));
		getActionBar().setDisplayHomeAsUpEnabled(true);
		hasMultiplePanes = getResources().getBoolean(R.bool.has_document_view_multiple_panes);
		document = DocumentCache.get(getIntent().getStringExtra("doc_uid"));
		if(document == null) {
			finish();
			return;
		}
		// The parts map and the menu entries are built from this publication, so it must be set
		// before the init calls below.
		loadedPublication = DocumentUtils.getLoadedPublication(document);
		// Restores the selection that onSaveInstanceState stored in the intent; a fresh launch has
		// no extra and gets -1.
		selectedIndex = getIntent().getIntExtra("selectedIndex", -1);
		initPartsMap();
		initSlidingPaneLayout();
		initDocumentMenuItems();
		initProgressbarContainer();
		
		FrameLayout layout = (FrameLayout) findViewById(R.id.document_container);
		LayoutTransition transition = new LayoutTransition();
		// enableTransitionType exists only from Jelly Bean on, so older devices keep the default
		// transitions without CHANGING.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			transition.enableTransitionType(LayoutTransition.CHANGING);
		}
		layout.setLayoutTransition(transition);
	}
	
	@Override
	protected void onDestroy() {
		// The activity owns its cache entry: startDocumentActivity stores a new entry for each new
		// document screen, and it is released here when this screen is destroyed.
		DocumentCache.remove(getIntent().getStringExtra("doc_uid"));
		super.onDestroy();
	}

	private void initProgressbarContainer() {
		progressBarContainer = (RelativeLayout) findViewById(R.id.progress_bar_container);
		// Returning true consumes every touch on the overlay, so while it is visible the views
		// beneath it receive no input.
		progressBarContainer.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
	}

	@Override
	public void startLoading() {
		progressBarContainer.setVisibility(View.VISIBLE);
		// The list is disabled together with the overlay so that no other detail entry can be
		// chosen while a load runs; stopLoading re-enables both.
		setMenuEnabled(false);
	}

	@Override
	public void stopLoading() {
		progressBarContainer.setVisibility(View.GONE);
		setMenuEnabled(true);
	}

	private void setMenuEnabled(boolean enabled) {
		Fragment fragment = getFragmentManager().findFragmentById(R.id.menu_container);
		// The menu list fragment only exists with multiple panes, so in single-pane mode this does
		// nothing.
		if(fragment != null) {
			((DocumentMenuFragment) fragment).setEnabled(enabled);
		}
	}

	private void initPartsMap() {
		// If two parts share a key, the later value overwrites the earlier.
		for (ItemValue part : loadedPublication.getParts()) {
			partsMap.put(part.getKey(), part.getValue());
		}
	}

	private void initSlidingPaneLayout() {
		slidingPaneLayout = (SlidingPaneLayout) findViewById(R.id.document_sliding_layout);
		// A transparent fade colour stops the sliding pane from dimming the content it covers.
		slidingPaneLayout.setSliderFadeColor(getResources().getColor(android.R.color.transparent));

		// The slide listener and indicator are set up only for multiple panes; slidingIndicator
		// stays null otherwise, so updateSlidingIndicator must not be called in single-pane mode.
		if (hasMultiplePanes) {
			slidingPaneLayout.setPanelSlideListener(new SlidingPaneLayout.PanelSlideListener() {
				@Override
				public void onPanelSlide(View panel, float slideOffset) {
					// Hides the indicator as soon as a slide starts, without waiting for the pane
					// to finish opening.
					if(slidingIndicator.getVisibility() == View.VISIBLE) {
						updateSlidingIndicator(false);
					}
				}

				@Override
				public void onPanelOpened(View panel) {
					updateSlidingIndicator(false);
				}

				@Override
				public void onPanelClosed(View panel) {
					updateSlidingIndicator(true);
				}
			});
			
			initSlidingIndicator();
			// Shows the indicator unless the pane was open when state was saved, so after a
			// rotation it matches the restored pane.
			boolean showIndicator = !getIntent().getBooleanExtra("sliding_pane_opened", false);
			updateSlidingIndicator(showIndicator);
		}
	}

	private void initSlidingIndicator() {
		slidingIndicator = (LinearLayout) findViewById(R.id.document_sliding_indicator);
		slidingIndicator.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openSlidingPaneLayout();				
			}
		});
	}

	private void updateSlidingIndicator(boolean showIndicator) {
		if(showIndicator) {			
			slidingIndicator.setVisibility(View.VISIBLE);
		} else {
			// INVISIBLE keeps the indicator's space in the layout, so the pane does not shift when
			// it hides.
			slidingIndicator.setVisibility(View.INVISIBLE);			
		}
		// Clickability follows visibility, so a hidden indicator cannot open the pane.
		slidingIndicator.setClickable(showIndicator);		
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// Runs on every start, but initLayout adds only fragments that are missing, so returning
		// to the screen does not stack duplicates.
		initLayout();
		EasyTracker.getInstance(getApplicationContext()).activityStart(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		EasyTracker.getInstance(getApplicationContext()).activityStop(this);
	}
	

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The ids 512, 1024, 2048 and 4096 must match the cases in onOptionsItemSelected.
		addMenuItem(512, R.string.search, R.drawable.search_action, menu, true);
		
		if(App.isLoggedIn()) {
			// A "file_path" extra marks a document opened from a file; such documents never get
			// the favourites action.
			boolean isFileDocument = getIntent().getStringExtra("file_path") != null;
			if(!isFileDocument && !ClientAPI.getFavoritesService().isFavorite(document.getId(), document.getLoadedPublicationID())) {
				addMenuItem(1024, R.string.add_to_favorites, R.drawable.favorite_action, menu, true);
			}			
		}
		
		addMenuItem(2048, R.string.share, R.drawable.document_menu_share, menu, false);		
		if(loadedPublication.getPdf() != null) {
			addMenuItem(4096, R.string.download_pdf, R.drawable.document_menu_pdf_download, menu, false);
		}
		
		// In single-pane mode each document menu entry becomes an option item whose id is its
		// index from menuIndexMap, which is also its position in documentMenuItems; the default
		// branch of onOptionsItemSelected depends on that match.
		if(!hasMultiplePanes) {
			for (DocumentMenuItem item : documentMenuItems) {
				MenuItem menuItem = menu.add(Menu.FIRST, menuIndexMap.get(item.getType()), Menu.FIRST, getMenuItemTypeName(item.getType()));
				menuItem.setIcon(item.getDrawableResourceId());
			}
		}		
		return true;
	}
	
	/**
	 * Adds a fixed action with no group and order 0; the flag picks whether it always sits in the
	 * action bar or never leaves the overflow.
	 */
	private void addMenuItem(int itemId, int title, int drawableResource, Menu menu, boolean alwaysShowAsAction) {
		MenuItem item = menu.add(Menu.NONE, itemId, 0, title);
		item.setIcon(drawableResource);
		item.setShowAsAction(alwaysShowAsAction ? MenuItem.SHOW_AS_ACTION_ALWAYS : MenuItem.SHOW_AS_ACTION_NEVER);
	}
	
	/**
	 * Returns the label for a single-pane option item; a type not covered below gets an empty
	 * string.
	 */
	private String getMenuItemTypeName(DocumentMenuItemType type) {
        String result = "";
        switch (type) {
            case TREE:
            	result = getResources().getString(R.string.TREE);
                break;
            case CHANGES:
            	result = getResources().getString(R.string.CHANGES);
                break;
            case CHOOSE_VERSION:
            	result = getResources().getString(R.string.document_versions);
                break;
            case INFO:
            	result = getResources().getString(R.string.INFO);
                break;
            case COMMENTS:
            	result = getResources().getString(R.string.comments);
                break;
            case EXPLANATION:
            	result = getResources().getString(R.string.explanations);
                break;
            case BACK_REFERENCES:
            	result = getResources().getString(R.string.back_references);
                break;
            case HELPER:
            	result = getResources().getString(R.string.helper_documents);
                break;
            case CORRECTION:
            	result = getResources().getString(R.string.correction_documents);
                break;
        }
        return result;
    }
	
	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// State is put into the activity's own intent rather than the bundle; onCreate and
		// initSlidingPaneLayout read it back from getIntent().
		getIntent().putExtra("selectedIndex", selectedIndex);		
		getIntent().putExtra("sliding_pane_opened", slidingPaneLayout.isOpen());
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		switch (menuItem.getItemId()) {
		case 512:
			showSearchBar();
			return true;
		case 1024:
			addDocumentToFavorites();
			return true;
		case 2048:
			showShareDialog();
			return true;
		case 4096:
			showPDFDownloadDialog();
			return true;
		case android.R.id.home:
			// Up navigation is ignored while the loading overlay is showing.
			if (progressBarContainer.getVisibility() == View.GONE) {
				onBackPressed();
			}
			return true;
		default:
			try {
				// Any other id is treated as an index into documentMenuItems; an id outside the
				// list falls through to the superclass.
				onDetailMenuItemClick(documentMenuItems.get(menuItem.getItemId()).getType(), menuItem.getItemId());
			} catch (ArrayIndexOutOfBoundsException ignored) {
				return super.onOptionsItemSelected(menuItem);
			}
			return true;
		}
	}

	private void addDocumentToFavorites() {
		Fragment fragment = getFragmentManager().findFragmentById(R.id.document_container);
		if (fragment != null) {
			((DocumentFragment) fragment).showAddToFavoritesConfirmation();
		}
	}

	private void showShareDialog() {
		Intent intent = new Intent(android.content.Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(android.content.Intent.EXTRA_TITLE, document.getTitle());
		intent.putExtra(android.content.Intent.EXTRA_SUBJECT, getResources().getString(R.string.document));
		intent.putExtra(android.content.Intent.EXTRA_TEXT, loadedPublication.getShare().getHref());

		startActivity(Intent.createChooser(intent, getResources().getString(R.string.share)));
	}
	
	@Override
	public boolean onMenuOpened(int featureId, Menu menu) {
	    // Uses reflection to call setOptionalIconsVisible on the framework's MenuBuilder so that
	    // overflow entries show their icons; the class is matched by simple name, and any failure
	    // is only logged to analytics.
	    if(featureId == Window.FEATURE_ACTION_BAR && menu != null){
	        if(menu.getClass().getSimpleName().equals("MenuBuilder")){
	            try{
	                Method method = menu.getClass().getDeclaredMethod("setOptionalIconsVisible", Boolean.TYPE);
	                method.setAccessible(true);
	                method.invoke(menu, true);
	            }
	            catch(Exception e){
	                App.logToGoogleAnalytics(e);
	            }
	        }
	    }
	    return super.onMenuOpened(featureId, menu);
	}

	@Override
	public void onDetailMenuItemClick(DocumentMenuItemType type, int index) {
		// Clicking the entry that is already selected, or any entry while loading, skips the
		// fragment swap and only opens the pane.
		if (index != selectedIndex && progressBarContainer.getVisibility() != View.VISIBLE) {
			// An open comment editor is popped off the back stack first, so the new panel does not
			// replace it while it stays on the stack.
			checkForCommentEditFragment();
			Fragment fragment = detailedMenusMap.get(type);
			if (fragment == null) {
				fragment = getMenuFragment(type);
				// A type that getMenuFragment does not map still becomes the selected index, but
				// the panel content is left as it is.
				if (fragment == null) {
					selectedIndex = index;					
					return;
				}
				detailedMenusMap.put(type, fragment);
			}
			// Every panel gets the activity's intent extras as its arguments, including "doc_uid"
			// and the saved selection extras.
			fragment.setArguments(getIntent().getExtras());
			FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
			fragmentTransaction.replace(R.id.detailed_menu_container, fragment);
			selectedIndex = index;
			
			fragmentTransaction.commit();
			openSlidingPaneLayout();
		} else {
			openSlidingPaneLayout();
		}
	}
	
	private void checkForCommentEditFragment() {
		Fragment fragment = getFragmentManager().findFragmentById(R.id.detailed_menu_container);
		// Only a comment editor in the detail container triggers a pop; any other panel is left in
		// place.
		if(fragment != null && fragment instanceof UpdateCommentFragment) {
			goBack();
		}		
	}

	/**
	 * Gives other components the entries built in initDocumentMenuItems, in display order.
	 */
	public List<DocumentMenuItem> getDocumentMenuItems() {
		return documentMenuItems;
	}

	/**
	 * Order decides positions: INFO is always 0 and COMMENTS is always added, while the others
	 * appear only when the data has them. Example: a publication with a structure, one changer, a
	 * single publication, no enclosures and no resolved issues gives INFO 0, TREE 1, CHANGES 2,
	 * COMMENTS 3, then back references 4 and explanations 5 if the part statistics have them.
	 */
	private void initDocumentMenuItems() {
		int menuIndex = addMenuItem(R.string.info_icon, R.drawable.document_menu_info, DocumentMenuItemType.INFO, 0);
		DocumentPublication loadedPublication = DocumentUtils.getLoadedPublication(document);
		if (hasStructure()) {
			menuIndex = addMenuItem(R.string.tree_icon, R.drawable.document_menu_tree, DocumentMenuItemType.TREE, menuIndex);
		}
		if (!document.getRelations().getChangers().isEmpty()) {
			menuIndex = addMenuItem(R.string.changes_icon, R.drawable.document_menu_changes, DocumentMenuItemType.CHANGES, menuIndex);
		}
		// The versions entry needs at least two publications; with one there is nothing to choose.
		if (document.getRelations().getPublications().size() > 1) {
			menuIndex = addMenuItem(R.string.consolidated_versions_icon, R.drawable.document_menu_versions, DocumentMenuItemType.CHOOSE_VERSION, menuIndex);
		}
		if (!loadedPublication.getEnclosures().isEmpty()) {
			menuIndex = addMenuItem(R.string.enclosures_icon, R.drawable.document_menu_enclosures, DocumentMenuItemType.HELPER, menuIndex);
		}
		if (!loadedPublication.getResolvedIssues().isEmpty()) {
			menuIndex = addMenuItem(R.string.resolved_issues_icon, R.drawable.document_menu_resolved_issues, DocumentMenuItemType.CORRECTION, menuIndex);
		}
		menuIndex = addMenuItem(R.string.comments_icon, R.drawable.document_menu_comments, DocumentMenuItemType.COMMENTS, menuIndex);
		// Back references and explanations come last, after COMMENTS, and continue the numbering
		// from its next index.
		addPartStatistics(menuIndex);
	}
	
	/**
	 * Appends the entry and records its position, then returns the next free position so the calls
	 * can be chained.
	 */
	private int addMenuItem(int titleID, int imageID, DocumentMenuItemType type, int menuIndex) {
		documentMenuItems.add(new DocumentMenuItem(titleID, imageID, type));
		menuIndexMap.put(type, menuIndex);
		return menuIndex + 1;
	}
	
	private boolean hasStructure() {
		return (loadedPublication.getStructure() != null);
	}
	
	private int addPartStatistics(int menuIndex) {
		boolean references = false;
		boolean explanations = false;

		// Scans part statistics until both kinds have been seen; null entries or null counts count
		// as zero, and a count above zero in any part is enough.
		for (PartStatistic partStatistic : document.getRelations().getPartStatistics()) {
			PartStatistic.PartStatisticEntry partReferences = partStatistic.getBackReferences();
			PartStatistic.PartStatisticEntry partExplanations = partStatistic.getExplanations();

			if((references == false) && partReferences != null && partReferences.getCount() != null && partReferences.getCount() > 0){
				references = true;	
			}							
						
			if((explanations == false) && partExplanations != null && partExplanations.getCount() != null && partExplanations.getCount() > 0) {
				explanations = true;
			}
			
			if(references == true && explanations == true) {
				break;
			}
			
		}
		if (references == true) {			
			menuIndex = addMenuItem(R.string.back_references_icon, R.drawable.document_menu_references, DocumentMenuItemType.BACK_REFERENCES, menuIndex);
		}

		if (explanations == true) {
			menuIndex = addMenuItem(R.string.explanations_icon, R.drawable.document_menu_explanations, DocumentMenuItemType.EXPLANATION, menuIndex);
		}
		return menuIndex;
	}

	private void initLayout() {
		FragmentManager fragmentManager = getFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		if (hasMultiplePanes && fragmentManager.findFragmentById(R.id.menu_container) == null) {
			fragmentTransaction.add(R.id.menu_container, new DocumentMenuFragment());
		}
		// Only on a fresh start is INFO shown by default and stored in detailedMenusMap; after a
		// restore selectedIndex is already set and the framework has restored the panel.
		if (selectedIndex < 0) {
			selectedIndex = 0;
			DocumentInfoFragment documentInfoFragment = new DocumentInfoFragment();
			documentInfoFragment.setArguments(getIntent().getExtras());
			detailedMenusMap.put(DocumentMenuItemType.INFO, documentInfoFragment);
			fragmentTransaction.add(R.id.detailed_menu_container, documentInfoFragment);
		}
		if (fragmentManager.findFragmentById(R.id.document_container) == null) {
			DocumentFragment documentFragment = DocumentFragment.newInstance(getIntent().getExtras());
			// The document fragment is kept across configuration changes, so the document pane is
			// not rebuilt on rotation; the null check above prevents adding a second one.
			documentFragment.setRetainInstance(true);
			fragmentTransaction.add(R.id.document_container, documentFragment);
		}		
		fragmentTransaction.commit();		
	}

	/**
	 * Always creates a new fragment; a type not listed returns null, which onDetailMenuItemClick
	 * handles.
	 */
	private Fragment getMenuFragment(DocumentMenuItemType type) {
		Fragment fragment = null;
		switch (type) {
		case TREE:
			fragment = new DocumentTreeFragment();
			break;
		case CHANGES:
			fragment = new DocumentChangesFragment();
			break;
		case CHOOSE_VERSION:
			fragment = new DocumentChooseVersionFragment();
			break;
		case INFO:
			fragment = new DocumentInfoFragment();
			break;
		case COMMENTS:
			fragment = new DocumentCommentsInfoFragment();
			break;
		case EXPLANATION:
			fragment = new DocumentExplanationFragment();
			break;
		case BACK_REFERENCES:
			fragment = new DocumentBackReferencesFragment();
			break;
		case HELPER:
			fragment = new DocumentHelperFragment();
			break;
		case CORRECTION:
			fragment = new DocumentResolvedIssuesFragment();
			break;
		}
		return fragment;
	}

	private void showSearchBar() {
		// Assumes the document fragment is present, as initLayout adds it on start.
		DocumentFragment documentFragment = (DocumentFragment) getFragmentManager().findFragmentById(R.id.document_container);
		documentFragment.search();
	}

	private void showPDFDownloadDialog() {
		if (loadedPublication.getPdf() != null) {
			// The download runs only once ConnectionChecker reports success.
			new ConnectionChecker.Builder(this).callBack(new ConnectionChecker.CallBack() {

				@Override
				public void onSuccess() {
					downloadPDF();
				}

			}).build();
		}
	}

	private void downloadPDF() {
		// The title goes through StringUtils.setLength with 50, then is joined with the
		// publication id and ".pdf" to form the saved file name.
		String fileName = StringUtils.setLength(document.getTitle(), 50) + " - " + document.getLoadedPublicationID() + ".pdf";
		if (loadedPublication.getPdf().getHref() != null) {
			PDFTools.download(this, loadedPublication.getPdf().getHref(), fileName);
		} else {
			new CustomToast(this, -1, R.string.pdf_not_found);
		}
	}

	@Override
	public void onCommentUpdate(final Comment comment, final String commentText) {
		// The edit is sent with manual loading, passing this activity as the LoadingListener, so
		// the overlay and menu lock come from startLoading and stopLoading.
		ClientAPI.getCommentService().editComment(this, comment.getEdit().getHref(), commentText, ScreenLocker.LoadingType.MANUAL, this,
				new ServiceCallback<Comment>() {

					@Override
					public void onResponse(Comment response, Meta meta) {
						FragmentManager fragmentManager = getFragmentManager();
						// Pops the comment editor off the back stack; after that the detail
						// container again shows whatever panel was under it.
						fragmentManager.popBackStackImmediate();
						getActionBar().setTitle(R.string.title_activity_document);
						Fragment fragment = fragmentManager.findFragmentById(R.id.detailed_menu_container);
						// The comments list is updated in place with the new text, so it needs no
						// reload.
						if(fragment != null && fragment instanceof DocumentUserCommentsFragment) {
							((DocumentUserCommentsFragment)fragment).onCommentUpdate(comment.getCommentId(), commentText);
						}						
					}

					@Override
					public void onError(ServiceException e) {
						/**
						 * Session no longer valid or access denied
						 **/
						if (e.getCode() == ServiceErrorCode.UNAUTHORIZED || e.getCode() == ServiceErrorCode.FORBIDDEN
								|| e.getCode() == ServiceErrorCode.AUTH_FAILURE_ERROR || e.getCode() == ServiceErrorCode.NOT_ACCEPTABLE) {
							// Clears the logged-in user and redraws the comments footer so it
							// reflects the signed-out state; other errors are not handled here.
							App.USER = null;
							new CustomToast(DocumentActivity.this, -1, R.string.session_has_expired_please_login);
							Fragment fragment = getFragmentManager().findFragmentById(R.id.detailed_menu_container);							
							if(fragment != null && fragment instanceof DocumentUserCommentsFragment) {
								((DocumentUserCommentsFragment)fragment).updateFooterView(getLayoutInflater());
							}
						}
					}
				});

	}

	@Override
	public void goBack() {
		getFragmentManager().popBackStackImmediate();
		getActionBar().setTitle(R.string.title_activity_document);
	}
	
	@Override
	public void onTreeNodeClick(String partId) {
		Fragment fragment = getFragmentManager().findFragmentById(R.id.document_container);
		// In single-pane mode the detail pane covers the document, so it is closed to show the
		// part that was tapped.
		if(hasMultiplePanes == false) {
			closeSlidingPaneLayout();
		}
		if(fragment != null) {
			((DocumentFragment) fragment).onTreeNodeClick(partId);
		}		
	}

	@Override
	public void onWebViewLinkClick(String link) {
		try {
			// Links are sorted by prefix; each starts with a scheme-like word followed by "//" and
			// a part or document id. Links with no matching prefix do nothing.
			if(link.startsWith("document")) {
				onDocumentLinkClick(link);
			} else if (link.startsWith("reference")) {
				checkForCommentEditFragment();
				openReferencesMenu(link);
			} else if (link.startsWith("explanation")) {
				checkForCommentEditFragment();
				openExplanationsMenu(link);
			} else if (link.startsWith("comment")) {
				checkForCommentEditFragment();
				openCommentsMenu(link);
			}
		} catch (IndexOutOfBoundsException e) {
			Log.e("OnWebViewLinkClick", e.getMessage());
		}
	}
	
	private void openReferencesMenu(String link) {
		// The part id is everything after the first "//"; for example "reference//p5" gives "p5".
		String partId = link.substring(link.indexOf("//") + 2);		
		FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
		DocumentBackReferencesFragment fragment = new DocumentBackReferencesFragment();
		Bundle bundle = new Bundle();
		bundle.putString("doc_uid", getIntent().getStringExtra("doc_uid"));
		bundle.putString("part_id", partId);
		bundle.putString("part_title", partsMap.get(partId));
		// Passes through whatever "reference" extra the activity was started with.
		bundle.putSerializable("reference", getIntent().getSerializableExtra("reference"));
		fragment.setArguments(bundle);
		// These per-part panels are created fresh and not stored in detailedMenusMap, so choosing
		// the entry from the menu later builds a separate panel.
		fragmentTransaction.replace(R.id.detailed_menu_container, fragment).commit();
		onWebViewLinkHandlingFinished(DocumentMenuItemType.BACK_REFERENCES);
	}
	
	private void openExplanationsMenu(String link) {
		String partId = link.substring(link.indexOf("//") + 2);
		FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
		DocumentExplanationFragment fragment = new DocumentExplanationFragment();
		Bundle bundle = new Bundle();
		bundle.putString("doc_uid", getIntent().getStringExtra("doc_uid"));
		bundle.putString("part_id", partId);
		bundle.putString("part_title", partsMap.get(partId));
		bundle.putSerializable("explanation", getIntent().getSerializableExtra("explanation"));
		fragment.setArguments(bundle);
		fragmentTransaction.replace(R.id.detailed_menu_container, fragment).commit();
		onWebViewLinkHandlingFinished(DocumentMenuItemType.EXPLANATION);
	}
	
	private void openCommentsMenu(String link) {
		String partId = link.substring(link.indexOf("//") + 2);
		FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
		DocumentUserCommentsFragment fragment = new DocumentUserCommentsFragment();
		Bundle bundle = new Bundle();
		bundle.putString("doc_uid", getIntent().getStringExtra("doc_uid"));
		bundle.putString("part_id", partId);
		bundle.putString("part_title", partsMap.get(partId));
		// The comments panel is given a direct URL for this part instead of the activity's extras.
		bundle.putString("comments_url", getCommentsURL(partId));
		fragment.setArguments(bundle);
		fragmentTransaction.replace(R.id.detailed_menu_container, fragment).commit();
		onWebViewLinkHandlingFinished(DocumentMenuItemType.COMMENTS);
	}
	
	private String getCommentsURL(String partId) {
		// Example: document id "D1" and part "p5" give the API base followed by
		// "comments/D1?part_id=p5".
		return JsonCommand.apiUrl() + "comments/" + document.getId() + "?part_id=" + partId;
	}
	
	/**
	 * With multiple panes, the matching list entry is highlighted. Otherwise the entry becomes the
	 * selected one and the pane is opened.
	 */
	private void onWebViewLinkHandlingFinished(DocumentMenuItemType type) {
		if (hasMultiplePanes) {
			// Highlights the entry in the list and opens the pane; the map has a value only if
			// initDocumentMenuItems added that type.
			selectMenuFragment(menuIndexMap.get(type));
		} else {
			selectedIndex = menuIndexMap.get(type);
			openSlidingPaneLayout();
		}
	}
	
	/**
	 * Needs the menu list fragment in the menu container, so it is only reached with multiple
	 * panes.
	 */
	private void selectMenuFragment(int fragmentIndex) {
		DocumentMenuFragment documentMenuFragment = (DocumentMenuFragment) getFragmentManager().findFragmentById(R.id.menu_container);
		DocumentMenuAdapter listAdapter = (DocumentMenuAdapter) documentMenuFragment.getListAdapter();
		if (selectedIndex != -1) {
			// The old highlight is cleared first so only one entry stays selected; the list
			// fragment is also told the new index so both agree.
			listAdapter.getItem(selectedIndex).setSelected(false);
		}
		selectedIndex = fragmentIndex;
		listAdapter.getItem(selectedIndex).setSelected(true);
		documentMenuFragment.setSelectedIndex(selectedIndex);
		listAdapter.notifyDataSetChanged();
		openSlidingPaneLayout();
	}

	private void onDocumentLinkClick(String link) {
		// Takes the text after the first "//" and splits it on "#". Example: "document//ABC#p5"
		// gives document "ABC" and part "p5"; "document//ABC" gives no part.
		String[] linkParts = link.split("//")[1].split("#");
		String documentID = linkParts[0];
		String partID = null;
		if(linkParts.length > 1) {
			partID = linkParts[1];
		}
		// Only a link to this same document with a part scrolls in place; any other link,
		// including this document without a part, opens a new document screen.
		if(documentID.equals(document.getId()) && partID != null) {
			onTreeNodeClick(partID);
			return;
		} else {
			startDocumentActivity(documentID, partID);
		}		
	}
	
	private void startDocumentActivity(String documentID, final String partID) {
		ClientAPI.getDocumentsService().getDocument(this, documentID, ScreenLocker.LoadingType.DEFAULT, null, new ServiceCallback<Document>(this) {

			@Override
			public void onResponse(Document document, Meta meta) {
				Intent documentIntent = new Intent(DocumentActivity.this, DocumentActivity.class);
				// The cache key comes from a random int; the value DocumentCache.put returns
				// becomes "doc_uid", which the new activity reads in onCreate and removes in
				// onDestroy.
				String reqUID = new Random().nextInt() + "";
				documentIntent.putExtra("doc_uid", DocumentCache.put(reqUID, document));
				// The favourite publication ids of the fetched document travel with the intent so
				// the new screen starts with them.
				documentIntent.putExtra("FAVOURITE_PUBLICATION_IDS", (Serializable) ClientAPI.getFavoritesService().getFavoritePublicationIdsByDocument(document));
				documentIntent.putExtra("part_id", partID);
				
				startActivity(documentIntent);		
			}			
		});
	}

	private void openSlidingPaneLayout() {
		// Open and close are guarded by the current state so repeated calls are harmless.
		if (!slidingPaneLayout.isOpen()) {
			slidingPaneLayout.openPane();
		}
	}

	private void closeSlidingPaneLayout() {
		if (slidingPaneLayout.isOpen()) {
			slidingPaneLayout.closePane();
		}
	}

	/**
	 * When the versions panel is showing it updates itself; otherwise the id is appended to the
	 * favourite list read from the intent, so panels opened later with these extras can see it.
	 */
	public void updateFavourite(String publicationID) {
		Fragment fragment = getFragmentManager().findFragmentById(R.id.detailed_menu_container);
		if (fragment != null && fragment instanceof DocumentChooseVersionFragment) {
			((DocumentChooseVersionFragment) fragment).onUpdateFavourite(publicationID);
		} else {					
			List<String> favoriteIDs = (List<String>) getIntent().getSerializableExtra("FAVOURITE_PUBLICATION_IDS");
			if (favoriteIDs == null) {
				// BoughtServicesActivity opens documents without the list.
				favoriteIDs = new ArrayList<>();
				getIntent().putExtra("FAVOURITE_PUBLICATION_IDS", (Serializable) favoriteIDs);
			}
			favoriteIDs.add(publicationID);			
		}
	}
}
