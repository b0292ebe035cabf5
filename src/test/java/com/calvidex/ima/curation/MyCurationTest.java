package com.calvidex.ima.curation;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class MyCurationTest extends CurationCase {

	@Test
	public void nameMustBeOneToFortyCharacters() throws Exception {
		signIn();
		MyCuration mine = openTab("tab_2");
		loaded(mine);
		mine.findViewById(com.calvidex.ima.R.id.btn_my).performClick();
		save(mine, "   ");
		assertEquals("큐레이션 주제를 입력하세요.", ShadowToast.getTextOfLatestToast());
		save(mine, "12345678901234567890123456789012345678901");
		assertEquals("40자 이내로 주제를 입력하세요.", ShadowToast.getTextOfLatestToast());
	}
}
