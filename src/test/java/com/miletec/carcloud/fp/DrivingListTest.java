/*
 * Builds a twelve-trip history and opens the all-trips list. The tests check its paging, row
 * deletion, the map tap, and the refusal of a delete the record cloud no longer knows. twelveTrips
 * fills the shared trips array, which later assertions index, before the screen opens. list and
 * rows look up the fragment and recycler on the current activity at each call.
 */
package com.miletec.carcloud.fp;

import android.content.Intent;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.miletec.carcloud.R;
import com.miletec.carcloud.ui.TripPhoneTest;

import org.json.JSONObject;
import org.junit.Test;

import java.time.LocalDateTime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** The all-trips timeline, paged from the record cloud, with delete. */
public class DrivingListTest extends TripPhoneTest {
	/** Two trips of the last days (synced to the phone) and ten older ones that stay on the record cloud. */
	private final JSONObject[] trips = new JSONObject[12];

	private void twelveTrips() throws Exception {
		LocalDateTime now = LocalDateTime.now().withNano(0);
		// i = 0 and 1 end one and two days back, and i = 2 to 11 end 62 to 71 days back. Distances
		// run 10000 + i × 1000, so trips[0] has 10000, shown as 10.0.
		for (int i = 0; i < 12; i++)
			trips[i] = trip(now.minusDays(i < 2 ? i + 1 : 60 + i), 20, 10000 + i * 1000, 37.5125, 127.1025);
		carWithTrips(trips);
		logInToMainScreen();
		phone.start(new Intent(phone.app, ScrMgmtDrivingList2Activity.class).putExtra("params", menuParams("list").toString()));
	}

	private ScrFragMgmtDrivingList list() {
		return (ScrFragMgmtDrivingList) ((FragmentActivity) phone.current()).getSupportFragmentManager().findFragmentById(R.id.frag_container);
	}

	private RecyclerView rows() {
		return (RecyclerView) phone.current().findViewById(R.id.recyclerView);
	}

	@Test
	public void timelinePagesFromTheRecordCloud() throws Exception {
		twelveTrips();
		// Only a first page of 10 of the 12 trips loads until the list reaches its last row.
		assertTrue(phone.describe(), phone.waitFor(() -> rows().getAdapter().getItemCount() == 10, 10000));
		see("서울특별시 송파구 올림픽로 300 (롯데월드타워)");
		assertNotNull(phone.find("10.0"));
		rows().scrollToPosition(9);
		// Reaching row 9 fetches the remaining two.
		assertTrue(phone.waitFor(() -> rows().getAdapter().getItemCount() == 12, 10000));
		rows().scrollToPosition(11);
		phone.sleep(500);
		// Scrolling to the end again, with no page left, leaves the count at 12.
		assertEquals(12, rows().getAdapter().getItemCount());
	}

	@Test
	public void deletedTripLeavesPhoneAndRecordCloud() throws Exception {
		twelveTrips();
		assertTrue(phone.waitFor(() -> rows().getAdapter().getItemCount() == 10, 10000));
		see("서울특별시 송파구 올림픽로 300 (롯데월드타워)"); // the row's address, looked up on the support thread
		phone.swipe("right", "linear_date");
		phone.tap("확인");
		assertTrue(phone.waitFor(() -> rows().getAdapter().getItemCount() == 9, 10000));
		// Deleting the newest trip removes one row, one of the two local trips, and one of the
		// cloud's 12, leaving 11.
		assertEquals(1, count("select tsid from tripdata"));
		JSONObject info = recordCloud("get", new JSONObject().put("reqid", "timelineinfo").put("params", new JSONObject()));
		assertEquals(11, info.getJSONObject("result").getInt("rlist_item_cnt"));
	}

	@Test
	public void tapOnATripsMapOpensItsPath() throws Exception {
		twelveTrips();
		// the row's map takes taps once it draws the trip's path
		assertTrue(phone.waitFor(() -> phone.find("mapview") != null && onMap("mapview", "mPolylines").size() == 1, 10000));
		phone.tap("mapview");
		ScrMgmtGoogleMapViewActivity path = waitForScreen(ScrMgmtGoogleMapViewActivity.class, 5000);
		// The first row is the newest trip, trips[0], so its tsid is what the path screen
		// receives.
		assertEquals(trips[0].getString("tsid"), new JSONObject(path.getIntent().getStringExtra("params")).getString("tsid"));
	}

	@Test
	public void tripGoneFromTheRecordCloudIsNotDeletedHere() throws Exception {
		twelveTrips();
		assertTrue(phone.waitFor(() -> rows().getAdapter().getItemCount() == 10, 10000));
		// The trip leaves the record cloud first, so the app's own delete fails there and changes
		// nothing: 10 rows and both local trips remain.
		recordCloud("delete", new JSONObject().put("reqid", "tripdata").put("params", new JSONObject().put("tsid", trips[0].get("tsid"))));
		list().onDeleteItem(0);
		phone.tap("확인");
		see("변경하지 못했습니다.");
		assertEquals(10, rows().getAdapter().getItemCount());
		assertEquals(2, count("select tsid from tripdata"));
	}

}
