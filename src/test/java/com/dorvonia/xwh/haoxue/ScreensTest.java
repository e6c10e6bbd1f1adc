package com.dorvonia.xwh.haoxue;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.ViewFlipper;

import com.dorvonia.xwh.haoxue.activity.LoginActivity;
import com.dorvonia.xwh.haoxue.activity.MainPageActivity;
import com.dorvonia.xwh.haoxue.activity.PlayOffLine;
import com.dorvonia.xwh.haoxue.activity.PlayerActivity;
import com.dorvonia.xwh.haoxue.activity.R;
import com.dorvonia.xwh.haoxue.activity.SetupActivity;
import com.quasator.download.CCVideoView;
import com.quasator.player.CCVideoPlayHelper;

import org.junit.Test;
import org.robolectric.Robolectric;

public class ScreensTest extends AppTest {
	private static final String NETPATH = "http://www.learning-portal.example/player.php?videoID=8D4F2A0C1B9E7D63_v300n1&autoStart=true";

	@Test
	public void everyScreenOpensWithItsLayout() {
		Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		assertTrue(login.findViewById(R.id.login_logbtn) instanceof Button);

		LoginActivity.username = "zhangsan";
		Activity main = Robolectric.buildActivity(MainPageActivity.class, new Intent().putExtra("userid", "1001")).setup().get();
		assertTrue(main.findViewById(R.id.allpage_main) instanceof ViewFlipper);
		assertTrue(main.findViewById(R.id.listview_firstlist_main) instanceof ListView);
		assertTrue(main.findViewById(R.id.video_gridview) instanceof GridView);

		Activity setup = Robolectric.buildActivity(SetupActivity.class, new Intent().putExtra("username", "zhangsan")).setup().get();
		assertTrue(setup.findViewById(R.id.setup_viewflipper) instanceof ViewFlipper);

		Intent play = new Intent().putExtra("netpath", NETPATH).putExtra("userid", "1001").putExtra("cwid", "300001");
		Activity player = Robolectric.buildActivity(PlayerActivity.class, play).setup().get();
		assertTrue(player.findViewById(R.id.videoplayer) instanceof CCVideoPlayHelper);

		Activity offline = Robolectric.buildActivity(PlayOffLine.class, play).setup().get();
		assertTrue(offline.findViewById(R.id.videoview_offline) instanceof CCVideoView);
	}
}
