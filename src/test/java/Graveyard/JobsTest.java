package Graveyard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** One test a job of the game, in the order a player meets them. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class JobsTest {

	static final int FIRE = -5;

	@BeforeClass
	public static void startPhone() {
		Phone.start();
	}

	@Test
	public void job01StartShowsTitleThenMenu() throws Exception {
		GraveyardCanvas title = Phone.menu();
		assertEquals(0, title.switchM);
		Phone.press(FIRE);
		GraveyardCanvas menu = Phone.menu();
		assertSame(title, menu);
		assertEquals(4, menu.switchM);
		assertEquals(1, menu.menuSelection);
	}
}
