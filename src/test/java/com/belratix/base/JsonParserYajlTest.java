/*
 * Parses one small game-data document twice, once from a string and once from a temp file, and
 * runs the same checks on both results. The entry marked "type": "Item" must come back as an Item
 * with its fields set. Its nested itemView must stay a loose map read with getArray, and
 * levelSchedule must stay a plain list.
 */
package com.belratix.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.belratix.app.model.Item;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class JsonParserYajlTest {
	private static final String GAME_DATA = "{\"items\": {\"11\": {\"type\": \"Item\", \"id\": 11, \"name\": \"Wooden Table\", \"width\": 120,"
			+ " \"itemView\": {\"textures\": [\"table_wood.s8i\"]}}}, \"levelSchedule\": [20, 60]}";

	private static void assertGameData(StormHashMap data) {
		Item table = (Item) ((StormHashMap) data.get("items")).get("11");
		assertEquals(11, table.id);
		assertEquals("Wooden Table", table.name);
		assertEquals(120, table.width);
		assertEquals(Arrays.asList("table_wood.s8i"), table.itemView.getArray("textures"));
		// levelSchedule has no type tag, so it must stay an ArrayList of its 2 numbers.
		assertTrue(data.get("levelSchedule") instanceof ArrayList);
		assertEquals(2, data.getArray("levelSchedule").size());
	}

	@Test
	public void gameDataParsesIntoTypedItemsLooseMapsAndLists_fromTheAnswerAndFromTheOfflineCacheFile() throws Exception {
		assertGameData(JsonParserYajl.instance().parse(GAME_DATA));

		// The same text written as UTF-8 to a temp file exercises parseFromFile, which must yield
		// the same structure as parse.
		File cache = File.createTempFile("gamecontext", ".json");
		Files.write(cache.toPath(), GAME_DATA.getBytes("UTF-8"));
		assertGameData(JsonParserYajl.instance().parseFromFile(cache.getPath()));
	}
}
