/*
 * Searches for a place and adds the chosen result to the stored address list. Typed text is
 * debounced by 400 ms and searched among stored past results. When that finds nothing, or the user
 * presses search or taps the recent label, a geocode request goes to the server. A 10 s timeout
 * falls back to the local search. Server answers are saved as a search record and listed. Shared
 * fields tie these steps together: `lastQuery` drops stale local answers, `lastServerQuery` skips
 * local searches for text already sent to the server, and `timeoutPending` links a request to its
 * timeout. Tapping a new result stores it and returns `RESULT_OK` with the address.
 */
package com.evlelor.weather.live.local.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.PublishSubject;

import com.google.gson.JsonObject;
import com.evlelor.weather.live.local.R;
import com.evlelor.weather.live.local.adapter.AddressSearchAdapter;
import com.evlelor.weather.live.local.request.ApiUrls;
import com.evlelor.weather.live.local.request.HttpRequester;
import com.evlelor.weather.live.local.request.RequestType;
import com.evlelor.weather.live.local.util.WeatherUtils;
import com.evlelor.weather.live.local.database.ApplicationModules;
import com.evlelor.weather.live.local.database.Preference;
import com.evlelor.weather.live.local.models.Location.Address;
import com.evlelor.weather.live.local.models.Location.ResultSearch;
import com.evlelor.weather.live.local.models.search.SearchAddress;
import com.evlelor.weather.live.local.models.search.SearchAddressEntity;
import com.evlelor.weather.live.local.util.AdHelper;
import com.evlelor.weather.live.local.weather.AdPlacement;
import com.evlelor.weather.live.local.weather.listener.LocationChangeListener;
import com.utility.DebugLog;
import com.utility.UtilsLib;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class SearchLocationActivity extends BaseActivity
        implements LocationChangeListener {
    private LinearLayout bottomBanner;
    private ImageView closeButton;
    private AddressSearchAdapter resultAdapter;
    private EditText searchEditText;
    private ListView resultsList;
    /**
     * Shared by every adapter built in `showResults`. It is cleared and refilled in place, never
     * replaced.
     */
    private ArrayList<Address> results = new ArrayList<>();
    private TextView recentAddressLabel;
    private View searchContainer;
    private View progressView;
    private PublishSubject<String> searchSubject;
    private Disposable searchDisposable;
    /**
     * Raw text of the field after every change, untrimmed. `onLocalSearchDone` compares against it
     * to discard answers for older text.
     */
    private String lastQuery = "";
    /**
     * Text of the latest server search. `searchLocally` skips this exact text, and the timeout
     * clears it.
     */
    private String lastServerQuery = "";
    private boolean keyboardVisible = false;
    /**
     * Set when a server search starts. The timeout runnable acts only while it is set, and clears
     * it; a server answer with places clears it too.
     */
    private boolean timeoutPending = false;
    /**
     * Created lazily in `resetTimeout`; still null if no server search ever ran.
     */
    private Handler handler;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(null);
        setContentView(R.layout.activity_search_location);
        initViews();
    }

    private void initViews() {
        searchContainer = findViewById(R.id.container_search);
        progressView = findViewById(R.id.progressBar);
        closeButton = findViewById(R.id.iv_close);
        recentAddressLabel = findViewById(R.id.tv_recent_address_searched);
        searchEditText = findViewById(R.id.et_search_location);
        resultsList = findViewById(R.id.lv_search_location);
        bottomBanner = findViewById(R.id.ll_banner_bottom);
        recentAddressLabel.setVisibility(View.GONE);

        // Must run before the TextWatcher is added, because the watcher pushes text into
        // `searchSubject`.
        setupSearchDebounce();
        setupKeyboardListener();


        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With an empty field, the close button hides the keyboard if it is shown,
                // otherwise it leaves the screen. With text in the field, it only clears the text.
                if (searchEditText.getText().toString().isEmpty()) {
                    if (keyboardVisible) {
                        UtilsLib.hideKeyboard(getContext(), searchEditText);
                    } else {
                        onBackPressed();
                    }
                } else {
                    searchEditText.setText("");
                }
            }
        });

        recentAddressLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                recentAddressLabel.setVisibility(View.GONE);
                UtilsLib.hideKeyboard(getContext(), searchEditText);
                // Tapping the recent label skips local results and sends the trimmed text to the
                // server.
                searchOnServer(searchEditText.getText().toString().trim());
            }
        });

        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                lastQuery = searchEditText.getText().toString();
                // Empty text clears the list at once, without waiting for the debounce. Any other
                // text goes through the 400 ms debounce.
                if (searchEditText.getText().toString().isEmpty()) {
                    recentAddressLabel.setVisibility(View.GONE);
                    results.clear();
                    showResults();
                } else {
                    searchSubject.onNext(searchEditText.getText().toString());
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the keyboard's search action is consumed; other actions return false and
                // keep their default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    recentAddressLabel.setVisibility(View.GONE);
                    UtilsLib.hideKeyboard(getContext(), searchEditText);
                    searchOnServer(searchEditText.getText().toString().trim());
                    return true;
                }
                return false;
            }
        });

        showLocationBanner();
    }

    public void showLocationBanner() {
        if (AdHelper.hasAdConsent(this)) {
            DebugLog.loge("");
            AdHelper.attachAdView(this, bottomBanner, AdPlacement.mainBanner);
        }
    }

    private void setupSearchDebounce() {
        searchSubject = PublishSubject.create();
        // Only text followed by 400 ms without a newer value is emitted, and it is delivered on
        // the main thread. Example: typing "par" then "pari" within 400 ms searches only "pari".
        searchDisposable = searchSubject.debounce(400L, TimeUnit.MILLISECONDS).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<String>() {
            @Override
            public void accept(String keyword) {
                // Null or empty keywords never reach searchLocally.
                if (keyword != null && !keyword.isEmpty()) {
                    searchLocally(keyword);
                }
            }
        });

    }

    // Falls back to the local search when the server search has not answered in time.
    Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            // lastServerQuery is cleared first, so the local search is not skipped as the text
            // already sent to the server.
            if (timeoutPending) {
                timeoutPending = false;
                DebugLog.loge("Time out search address");
                progressView.setVisibility(View.GONE);
                lastServerQuery = "";
                searchLocally(searchEditText.getText().toString().trim());
            }
        }
    };

    private void setupKeyboardListener() {
        searchContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // A large difference between root and container height means the keyboard is shown.
                int heightDiff = searchContainer.getRootView().getHeight() - searchContainer.getHeight();
                // A difference of more than 200 pixels counts as the keyboard being shown, and the
                // banner is hidden. When the keyboard hides, the flag is checked again after 250
                // ms, so a keyboard that reopens within that time keeps the banner hidden.
                if (heightDiff > 200) {
                    keyboardVisible = true;
                    bottomBanner.setVisibility(View.GONE);
                } else {
                    keyboardVisible = false;
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (!keyboardVisible) {
                                bottomBanner.setVisibility(View.VISIBLE);
                            }
                        }
                    }, 250L);
                }
            }
        });
    }

    public void showResults() {
        // A new adapter is built on every call, over the shared `results` list.
        resultAdapter = new AddressSearchAdapter(this, results, this);
        resultsList.setAdapter(resultAdapter);
        resultAdapter.notifyDataSetChanged();
        resultsList.setVisibility(View.VISIBLE);
    }

    private void searchLocally(String keyword) {
        // Example: after a server search for "paris", a debounced "paris" does no local search.
        // Different text, or a cleared `lastServerQuery`, searches again.
        if (lastServerQuery.equals(keyword)) {
            return;
        }
        DebugLog.loge("searchLocal");
        ApplicationModules.getInstance().searchLocal(this,
                keyword, (search, addresses) -> onLocalSearchDone(keyword, search, addresses));
    }

    private void onLocalSearchDone(String key, String search, List newResults) {
        // The answer is used only if its search text still equals the current field text, so late
        // answers for older text are ignored.
        if (lastQuery.equals(search)) {
            try {
                results.clear();
                // The list is capped at 50 entries. Example: 73 local matches show the first 50.
                if (newResults.size() >= 50) {
                    results.addAll(new ArrayList<>(newResults.subList(0, 50)));
                } else {
                    results.addAll(newResults);
                }

                showResults();
                // No local match starts a server search automatically. Local matches show the
                // label that offers a server search instead.
                if (results.isEmpty()) {
                    recentAddressLabel.setVisibility(View.GONE);
                    searchOnServer(key);
                } else {
                    recentAddressLabel.setVisibility(View.VISIBLE);
                }

            } catch (Exception e) {
                DebugLog.loge(e);
            }
        }
    }

    /**
     * Without a network, only a toast is shown and no state changes. Otherwise the text is
     * recorded, the spinner shown and the timeout armed. The text also goes with the request, so
     * `onSuccess` receives it back as `searchText`.
     */
    private void searchOnServer(String text) {
        if (UtilsLib.isNetworkConnect(this)) {
            lastServerQuery = text;
            progressView.setVisibility(View.VISIBLE);
            timeoutPending = true;
            DebugLog.loge("searchOnServer");
            HttpRequester requester = new HttpRequester();
            requester.sendRequestWithTag(ApiUrls.geocodeAddressUrl(text),
                    "SEARCH_ADDRESS", true, this, RequestType.LOCATION_REQUEST, text);
            resetTimeout();
        } else {
            Toast.makeText(getContext(), getString(R.string.network_not_found), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Any earlier timeout is removed first, so only the latest search's 10 s window counts.
     * Example: searches 3 s apart time out 10 s after the second.
     */
    public void resetTimeout() {
        if (handler == null) {
            handler = new Handler();
        }
        handler.removeCallbacks(timeoutRunnable);
        handler.postDelayed(timeoutRunnable, 10 * 1000);
    }

    /**
     * Stores the server answer under a key built from the search text by
     * `WeatherUtils.toSearchKey`, so later local searches can find it. Nothing is saved for empty
     * text or a missing result list. A result that throws while being converted, such as one
     * without geometry, is skipped and the rest are kept.
     */
    private void saveSearchResults(String searchText, ResultSearch result) {
        if (searchText == null || searchText.isEmpty()
                || result == null || result.getResults() == null) {
            return;
        }

        SearchAddress currentAddress = new SearchAddress();
        currentAddress.key = WeatherUtils.toSearchKey(searchText);

        List<SearchAddressEntity> searchedResult = new ArrayList<>();
        for (int i = 0; i < result.getResults().size(); i++) {
            try {
                Address address = result.getResults().get(i);
                SearchAddressEntity model = new SearchAddressEntity();
                model.address_name = address.getFormatted_address();
                model.country_name = "";
                model.latitude = address.getGeometry().getLocation().getLat();
                model.longitude = address.getGeometry().getLocation().getLng();
                searchedResult.add(model);
            } catch (Exception ex) {
                ex.printStackTrace();
            }

        }
        currentAddress.results = searchedResult;
        ApplicationModules.getInstance().saveAddressSearched(this, currentAddress);
    }

    @Override
    protected void onDestroy() {
        // A pending timeout or debounced search would otherwise run on the closed screen.
        if (handler != null) {
            handler.removeCallbacks(timeoutRunnable);
        }
        // Disposing ends the debounce subscription, so no queued keyword reaches `searchLocally`
        // after destruction.
        searchDisposable.dispose();
        super.onDestroy();
    }

    @Override
    public synchronized void finishOnce() {
        // Closes without setting a result, so the caller gets the default `RESULT_CANCELED`.
        closeScreen();

    }

    private void closeScreen() {
        finish();
    }

    @Override
    public void onSuccess(RequestType requestType, String response, String searchText) {
        super.onSuccess(requestType, response, searchText);
        DebugLog.logd("searchText: " + searchText);
        switch (requestType) {
            // Only location requests are handled. A response that fails to parse or has no results
            // leaves the spinner and `timeoutPending` in place, so the timeout later falls back to
            // the local search.
            case LOCATION_REQUEST:
                ResultSearch addressResultSearch = parseSearchResult(response);
                if (addressResultSearch != null && addressResultSearch.getResults() != null) {
                    saveSearchResults(searchText, addressResultSearch);
                    // The server's places are listed at once, and the pending timeout is dropped.
                    timeoutPending = false;
                    progressView.setVisibility(View.GONE);
                    results.clear();
                    results.addAll(addressResultSearch.getResults());
                    showResults();
                }
                break;
        }
    }

    /**
     * Parses the body into a `JsonObject`, then into `ResultSearch`. Any parse failure is logged
     * and gives null.
     */
    private ResultSearch parseSearchResult(String responseBody) {
        ResultSearch currentResultSearch = null;

        try {
            com.google.gson.Gson gson = new com.google.gson.Gson();
            JsonObject locationObj = gson.fromJson(responseBody, JsonObject.class);
            Type type = new com.google.gson.reflect.TypeToken<ResultSearch>() {
            }.getType();
            currentResultSearch = gson.fromJson(locationObj, type);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return currentResultSearch;
    }

    @Override
    public void onItemClick(View view, int position, boolean status) {
        // A result counts as already stored when its formatted address matches a stored one,
        // ignoring case. Only a new result is added to storage and returned with `RESULT_OK`. A
        // duplicate closes the screen with no result, so the caller does not reload.
        if (view.getId() == R.id.ll_item_search) {
            List<Address> addresses = Preference.getAddressList(getContext());
            boolean isContain = false;

            if (addresses != null) {
                for (int i = 0; i < addresses.size(); i++) {
                    if (addresses.get(i).getFormatted_address() != null
                            & results.get(position)
                            .getFormatted_address()
                            .equalsIgnoreCase(addresses.get(i).getFormatted_address())) {
                        isContain = true;
                        break;
                    }
                }
            }

            if (!isContain) {
                Preference.addDataBase(this, results.get(position));
                Intent intent = new Intent();
                setResult(Activity.RESULT_OK, intent);
                intent.putExtra("KEY_ADD_ADDRESS_SEARCH", results.get(position));
            }
            finish();
        }
    }

}
