/*
 * Shows the listed stores as map markers, lets the user pick one to see its queue counts, address,
 * phone and opening hours, and refreshes that store's queue on request. onCreateView loads the
 * display list from DataHolder; the map-ready callback then places the camera, adds one marker per
 * store tagged with its list index, and wires the map and marker clicks. A marker click sets
 * selectedStore, which showMarkerInfo, the lookup button and reloadClicked all use as an index
 * into the same list. getWaitingCount fetches fresh queue data for one store and writes it both to
 * the panel and to the matching StoreInfo entries. Each lifecycle callback is forwarded to the
 * MapView so it can run.
 */
package com.galvivia.hotpot12.ec;

import android.Manifest;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MapFragment extends Fragment implements LocationListener {

    /**
     * Stores drawn on the map, taken from DataHolder's display list. Marker tags are indices into
     * this list, and it can hold fewer entries than DataHolder's full list.
     */
    List<StoreInfo> storeInfoList;

    MapView mapView;
    /**
     * Index into storeInfoList of the last clicked store marker. It stays 0 until a store marker
     * is clicked.
     */
    int selectedStore;

    /**
     * Root view kept so that later click handlers and the refresh callback can look up panel
     * views.
     */
    View mapFragmentView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mapFragmentView = inflater.inflate(R.layout.map_fragment, container, false);
        mapView = (MapView) mapFragmentView.findViewById(R.id.mapView);

        storeInfoList = DataHolder.getInstance().getStoreListForDisplay();

        // The MapView must get onCreate before getMapAsync and before the lifecycle calls
        // forwarded further down.
        mapView.onCreate(savedInstanceState);

        mapView.getMapAsync(new OnMapReadyCallback() {
            // Currently highlighted (red) store marker, shared by the map click and marker click
            // listeners. It is null when nothing is selected.
            Marker previousMarker;

            @Override
            public void onMapReady(final GoogleMap googleMap) {
                googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                    @Override
                    public void onMapClick(LatLng latLng) {
                        // A tap on empty map clears any selection: the marker turns green again
                        // and the info panel hides. With nothing selected the tap does nothing.
                        if (previousMarker != null) {
                            previousMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.icon_mapdot_green));
                            previousMarker = null;

                            dismissMarkerInfo();
                        }
                    }
                });

                googleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                    @Override
                    public boolean onMarkerClick(final Marker marker) {
                        // The user's own marker is tagged "current" and is ignored here. Store
                        // markers carry an Integer tag.
                        if(marker.getTag() != null && marker.getTag().equals("current")) {

                        }else {
                            // Only one store is red at a time: the old selection turns green
                            // before the new one turns red.
                            if (previousMarker != null)
                                previousMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.icon_mapdot_green));

                            marker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.icon_mapdot_red));

                            googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(marker.getPosition(),
                                    14), 300, null);

                            previousMarker = marker;

                            // The tag is the index set when the marker was added, so it points
                            // straight into storeInfoList.
                            selectedStore = (int)marker.getTag();

                            showMarkerInfo();
                        }

                        // Returning true consumes the click, so the map skips its default marker
                        // handling, such as opening an info window. This holds even for the
                        // "current" marker.
                        return true;
                    }
                });

                // Without either location permission there is no user position. The camera goes to
                // the first listed store at zoom 15, and an empty list leaves the default camera.
                if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                        ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

                    if (storeInfoList.size() > 0) {
                        LatLng storeLocation = new LatLng(storeInfoList.get(0).getLatitude(), storeInfoList.get(0).getLongitude());
                        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(storeLocation, 15));
                    }

                } else {
                    LatLng currentLocation = getCurrentLocation();
                    if(currentLocation != null) {
                        Marker currentMarker = googleMap.addMarker(new MarkerOptions()
                                .position(currentLocation)
                                .icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_i_m_here)));
                        currentMarker.setTag("current");
                    }

                    // Equal sizes mean the display list holds every store. In that case the camera
                    // centres on the user, one zoom level wider than calculateZoomLevel gives for
                    // the first store's distance; for example, 15 becomes 14. Otherwise it centres
                    // on the first displayed store at zoom 15.
                    if (storeInfoList.size() == DataHolder.getInstance().getStoreInfoList().size()) {
                        if (currentLocation != null && storeInfoList.size() > 0) {
                            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(currentLocation, calculateZoomLevel(storeInfoList.get(0).getDistance()) - 1));
                        }

                    } else {
                        if(storeInfoList.size() > 0) {
                            LatLng storeLocation = new LatLng(storeInfoList.get(0).getLatitude(), storeInfoList.get(0).getLongitude());
                            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(storeLocation, 15));
                        }
                    }
                }

                // Store markers start green, and each is tagged with its index i so that a click
                // can map back to storeInfoList.
                for(int i=0;i<storeInfoList.size();i++) {
                    LatLng storeLocation = new LatLng(storeInfoList.get(i).getLatitude(), storeInfoList.get(i).getLongitude());

                    Marker marker = googleMap.addMarker(new MarkerOptions()
                            .position(storeLocation)
                            .icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_mapdot_green)));
                    marker.setTag(i);
                }

                Button btnCurrentLocation = (Button)mapFragmentView.findViewById(R.id.btn_current_location);
                btnCurrentLocation.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Permission is checked again at click time because it can change after
                        // the map loaded. The dialog's positive button opens the system
                        // location-source settings, and the negative button only closes it.
                        if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                                ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                            CommonDialog dialog = new CommonDialog(getActivity(),
                                    "開啟「定位服務」來允許「石二鍋」確認您的位置",
                                    "您的位置資訊可協助搜尋離您最近的石二鍋店舖！");
                            dialog.setNegativeButton("不允許", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            });
                            dialog.setPositiveButton("好", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                    startActivity(intent);
                                }
                            });
                            dialog.show();
                            return;
                        }

                        LocationManager locationManager = (LocationManager)getActivity().getSystemService(Context.LOCATION_SERVICE);
                        // With both the network and GPS providers off, getCurrentLocation would
                        // find no fix, so the same settings dialog is shown instead.
                        if(!locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) && !locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                            CommonDialog dialog = new CommonDialog(getActivity(),
                                    "開啟「定位服務」來允許「石二鍋」確認您的位置",
                                    "您的位置資訊可協助搜尋離您最近的石二鍋店舖！");
                            dialog.setNegativeButton("不允許", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            });
                            dialog.setPositiveButton("好", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                    startActivity(intent);
                                }
                            });
                            dialog.show();
                            return;
                        }

                        LatLng currentLocation = getCurrentLocation();
                        if(currentLocation !=null && storeInfoList.size() > 0) {
                            // Uses the same zoom rule as the initial camera placement. If no fix
                            // is available, or no store is listed, the camera stays where it is.
                            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(currentLocation, calculateZoomLevel(storeInfoList.get(0).getDistance()) - 1));
                        }
                    }
                });
            }
        });

        // Opens the detail screen for the store that was clicked last, or for store 0 if none was
        // clicked.
        Button btnLookupStore = (Button)mapFragmentView.findViewById(R.id.btn_lookup_store);
        btnLookupStore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), StoreInfoActivity.class);
                // Requires the host activity to be a GetTicketActivity; any other host makes this
                // cast fail.
                GetTicketActivity ticketActivity = (GetTicketActivity) getActivity();
                // A null coordinate is passed as an empty string, so the extra is always present.
                intent.putExtra("Latitude", ticketActivity.getLatitude() == null ? "" : ticketActivity.getLatitude());
                intent.putExtra("Longitude", ticketActivity.getLongitude() == null ? "" : ticketActivity.getLongitude());
                // The chosen StoreInfo is handed over through the DataHolder singleton rather than
                // through the intent, so it must be set before startActivity.
                DataHolder.getInstance().setStoreInfo(storeInfoList.get(selectedStore));
                startActivity(intent);
            }
        });

        return mapFragmentView;
    }

    /**
     * Each lifecycle override forwards the event to the MapView after calling super, keeping the
     * map in step with the fragment.
     */
    @Override
    public void onResume() {
        super.onResume();
        mapView.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        mapView.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mapView.onDestroy();
        // The location updates that getCurrentLocation asks for end with this fragment.
        ((LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE)).removeUpdates(this);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mapView.onLowMemory();
    }

    /**
     * Returns the user's position from the providers' last known fixes, or null when permission is
     * missing, both providers are off, or no fix is cached. The GPS fix replaces the network fix
     * when present.
     */
    private LatLng getCurrentLocation() {
        LatLng latLng = null;
        if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
        } else {
            LocationManager locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);

            Location currentLocation = null;
            if(locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                // Zero minimum time and distance ask for every update. The listener callbacks
                // below are empty, so the value returned comes only from getLastKnownLocation.
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, this);
                currentLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }
            if(locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
                // GPS is read after network and wins when it has a cached fix. A null GPS fix
                // leaves any network fix in place.
                if (locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER) != null) {
                    currentLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                }
            }

            if(currentLocation != null)
                latLng = new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude());
        }

        return latLng;
    }

    /**
     * Fills the info panel from storeInfoList at selectedStore, then shows the panel and hides the
     * current-location and store-list buttons. dismissMarkerInfo undoes this.
     */
    private void showMarkerInfo() {
        StoreInfo storeInfo = storeInfoList.get(selectedStore);

        TextView textView = (TextView) mapFragmentView.findViewById(R.id.text_personal_waiting_count);
        // A status that is neither enabled nor disabled leaves the text as it was, which may be
        // left over from a previously shown store.
        if (storeInfo.getPersonalPotStatus().getStatus() == QueueStatus.STATUS_ENABLE) {
            textView.setText(storeInfo.getPersonalPotStatus().getWaitingCount() + "組");
        } else if (storeInfo.getPersonalPotStatus().getStatus() == QueueStatus.STATUS_DISABLE) {
            textView.setText("暫停取號");
        }
        textView = (TextView) mapFragmentView.findViewById(R.id.text_big_waiting_count);
        if (storeInfo.getBigPotStatus().getStatus() == QueueStatus.STATUS_ENABLE) {
            textView.setText(storeInfo.getBigPotStatus().getWaitingCount() + "組");
        } else if (storeInfo.getBigPotStatus().getStatus() == QueueStatus.STATUS_DISABLE) {
            textView.setText("暫停取號");
        }

        TextView storeNameTextView = (TextView)mapFragmentView.findViewById(R.id.text_store_name);
        storeNameTextView.setText(storeInfo.getName() );

        TextView storeAddressTextView = (TextView)mapFragmentView.findViewById(R.id.text_address_value);
        storeAddressTextView.setText(storeInfo.getAddress());

        TextView phoneTextView = (TextView) mapFragmentView.findViewById(R.id.text_phone_value);
        phoneTextView.setText(storeInfo.getTelephone());
        // The click listener is replaced on each call and reads the telephone from this call's
        // storeInfo, so it always dials the store shown.
        phoneTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ACTION_DIAL only opens the dialer with the number filled in, which needs no
                // permission.
                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + storeInfo.getTelephone()));
                startActivity(intent);
            }
        });

        textView = (TextView) mapFragmentView.findViewById(R.id.text_open_hours_value);
        textView.setText(storeInfo.getBusinessHours());

        // The panel and the two buttons swap visibility so they never show together.
        ScrollView scrollView = (ScrollView)mapFragmentView.findViewById(R.id.scrollView);
        scrollView.setVisibility(View.VISIBLE);

        Button btnCurrentLocation = (Button)mapFragmentView.findViewById(R.id.btn_current_location);
        btnCurrentLocation.setVisibility(View.GONE);

        Button btnStoreList = (Button)mapFragmentView.findViewById(R.id.btn_store_list);
        btnStoreList.setVisibility(View.GONE);
    }

    /**
     * Reverse of showMarkerInfo's visibility change. It is called only when a selection existed.
     */
    private void dismissMarkerInfo() {
        ScrollView scrollView = (ScrollView)mapFragmentView.findViewById(R.id.scrollView);
        scrollView.setVisibility(View.GONE);

        Button btnCurrentLocation = (Button)mapFragmentView.findViewById(R.id.btn_current_location);
        btnCurrentLocation.setVisibility(View.VISIBLE);

        Button btnStoreList = (Button)mapFragmentView.findViewById(R.id.btn_store_list);
        btnStoreList.setVisibility(View.VISIBLE);
    }

    /**
     * Finds the first zoom at which the screen width spans no more than the given distance. The
     * start is one 256-pixel tile of equatorLength, and each level halves the meters per pixel.
     * Example: a 1080-pixel width gives 6378104 / 256 * 1080 ≈ 26,907,626; for a distance of 2000
     * this needs 14 halvings (26,907,626 / 16384 ≈ 1642 ≤ 2000), so the result is 1 + 14 = 15.
     */
    private int calculateZoomLevel(float distance) {
        double equatorLength = 6378104; // in meters
        double widthInPixels;
        double metersPerPixel = equatorLength / 256;
        int zoomLevel = 1;
        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        widthInPixels = metrics.widthPixels;

        // The condition is checked before each halving, so a distance at or above the starting
        // span returns 1.
        while ((metersPerPixel * widthInPixels) > distance) {
            metersPerPixel /= 2;
            ++zoomLevel;
        }

        return zoomLevel;
    }

    /**
     * Required by LocationListener. These callbacks do nothing, so live updates never change the
     * map.
     */
    @Override
    public void onLocationChanged(Location location) {
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    /**
     * Refreshes queue counts only while the info panel is visible, because only then has a store
     * been selected and shown.
     */
    public void reloadClicked() {
        ScrollView scrollView = (ScrollView)mapFragmentView.findViewById(R.id.scrollView);
        if(scrollView.getVisibility() == View.VISIBLE) {
            getWaitingCount(storeInfoList.get(selectedStore).getID());
        }
    }

    /**
     * Shows a loading dialog and fetches the queue state for one store by ID. On success it
     * updates the panel texts and the status stored in DataHolder's full list and in this
     * fragment's list. Failures show a message or network dialog.
     */
    private void getWaitingCount(final String storeID) {
        final LoadingDialog loadingDialog = new LoadingDialog(getActivity());
        loadingDialog.show();

        // The store ID is appended to the endpoint path and the body is empty. The request runs
        // only when execute is called at the end.
        RestClient restClient = new RestClient(getActivity(), API.GET, APICode.GetQueueForAllStore, API.GetQueueForAllStore + storeID,
                "", new RestClient.Result() {
            @Override
            public void Success(String s) {
                loadingDialog.dismiss();
                try {
                    JSONObject jsonObject = new JSONObject(s);
                    String code = jsonObject.get("code").toString();
                    // Two checks must both pass: the HTTP-style code at the top level, then
                    // data.status. Each failure shows its own server message.
                    if (API.HTTP_Status_OK.equals(code)) {
                        JSONObject data = jsonObject.getJSONObject("data");
                        String status = data.getString("status");

                        if (API.API_Status_SUCCESS.equals(status)) {
                            StoreInfo storeInAllList = null;
                            StoreInfo storeInDisplayList = null;
                            List<StoreInfo> storeInfoList = DataHolder.getInstance().getStoreInfoList();
                            // Finds the first entry with this ID in DataHolder's full list and
                            // stops there.
                            for(int i=0;i<storeInfoList.size();i++) {
                                if(storeInfoList.get(i).getID().equals(storeID)) {
                                    storeInAllList = storeInfoList.get(i);
                                    break;
                                }
                            }

                            // This loop has no break, so if several entries share the ID, the last
                            // one is updated.
                            for(int i=0;i<MapFragment.this.storeInfoList.size();i++) {
                                if(MapFragment.this.storeInfoList.get(i).getID().equals(storeID)) {
                                    storeInDisplayList = MapFragment.this.storeInfoList.get(i);
                                }
                            }

                            // Each result entry describes one queue channel. Its status, waiting
                            // count, tab count and ticket number are gathered into a QueueStatus.
                            JSONArray channelArray = data.getJSONArray("result");
                            for (int i = 0; i < channelArray.length(); i++) {
                                JSONObject channelObject = channelArray.getJSONObject(i);
                                QueueStatus queueStatus = new QueueStatus(channelObject.getInt("status"),
                                        channelObject.getInt("waitingCount"),
                                        channelObject.getInt("tab_count"),
                                        channelObject.getString("ticket_no"));

                                // Only the personal and big channels are handled; any other
                                // channel_no is parsed but ignored.
                                if (channelObject.getInt("channel_no") == TicketInfo.CHANNEL_PERSONAL) {
                                    // 個人鍋
                                    TextView personalWaitingCountTextView = (TextView) mapFragmentView.findViewById(R.id.text_personal_waiting_count);
                                    if (queueStatus.getStatus() == QueueStatus.STATUS_ENABLE) {
                                        personalWaitingCountTextView.setText(queueStatus.getWaitingCount() + "組");
                                    } else if (queueStatus.getStatus() == QueueStatus.STATUS_DISABLE) {
                                        personalWaitingCountTextView.setText("暫停取號");
                                    }

                                    // Either list can lack the store, so each update is skipped
                                    // when no match was found.
                                    if(storeInAllList != null)
                                        storeInAllList.setPersonalPotStatus(queueStatus);
                                    if(storeInDisplayList != null)
                                        storeInDisplayList.setPersonalPotStatus(queueStatus);

                                } else if (channelObject.getInt("channel_no") == TicketInfo.CHANNEL_BIG) {
                                    // 大鍋
                                    TextView bigWaitingCountTextView = (TextView) mapFragmentView.findViewById(R.id.text_big_waiting_count);
                                    if (queueStatus.getStatus() == QueueStatus.STATUS_ENABLE) {
                                        bigWaitingCountTextView.setText(queueStatus.getWaitingCount() + "組");
                                    } else if (queueStatus.getStatus() == QueueStatus.STATUS_DISABLE) {
                                        bigWaitingCountTextView.setText("暫停取號");
                                    }

                                    if(storeInAllList != null)
                                        storeInAllList.setBigPotStatus(queueStatus);
                                    if(storeInDisplayList != null)
                                        storeInDisplayList.setBigPotStatus(queueStatus);
                                }
                            }
                        } else {
                            // The server answered but refused the request; its message is shown
                            // as-is.
                            MessageDialog.showMessage(getActivity(), "系統通知", data.getString("message"));
                        }
                    } else {
                        // A non-OK code carries its text in the top-level error field.
                        MessageDialog.showMessage(getActivity(), "系統通知", jsonObject.get("error").toString());
                    }
                } catch (JSONException e) {
                    // A missing key or malformed body ends processing, and the exception text is
                    // shown. Updates already applied for earlier channels stay.
                    MessageDialog.showMessage(getActivity(), "系統通知", e.toString());
                }
            }

            @Override
            public void Fail(String s) {
                loadingDialog.dismiss();
                // The loading dialog is closed first. The network dialog is posted to the UI
                // thread because it is shown from the failure callback.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        NetworkDialog.show(getActivity(), "連線異常", "您沒有連接網路或網路發生異常，請連上網路後重新再試！");
                    }
                });
            }
        });
        restClient.execute();
    }
}
