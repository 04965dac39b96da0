package com.evdedex.mobile.android.networking.chat;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.evdedex.mobile.android.model.ChatEntry;
import com.evdedex.mobile.android.service.chat.ChatManager;
import com.evdedex.mobile.android.service.chat.ChatServiceFactory;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** The server-sent-events rules, through the real event handler and connection handler. */
@RunWith(RobolectricTestRunner.class)
public class ChatEventStreamParserTest {

	private ChatManager manager;
	private ChatConnectionHandler connection;
	private ChatEventStreamParser parser;

	@Before
	public void setUp() {
		// ChatEntry reads its sender label through the process's chat service
		ChatServiceFactory.getInstance().getChatService(Robolectric.buildActivity(Activity.class).setup().get());
		manager = new ChatManager("localhost");
		connection = new ChatConnectionHandler(manager);
		// The parser feeds the connection's own handler, so results are read from manager and
		// connection.
		parser = new ChatEventStreamParser(connection.getChatEventHandler(), connection);
	}

	private void feed(String... lines) {
		for (String line : lines) {
			// Each call is one line; an empty line ends the event.
			parser.line(line);
		}
	}

	private List<String> history() {
		List<String> out = new ArrayList<>();
		for (ChatEntry e : manager.getChatHistory()) {
			out.add(e.getFrom() + ": " + e.getText());
		}
		return out;
	}

	@Test
	public void idsRetryCommentsAndMultiLineData() {
		// Comment lines are skipped. The two data lines are joined into one JSON object, and
		// "data:" without a space is accepted.
		feed(": keep-alive", "retry: 5000", "id: 7",
				"data: {\"type\":\"line\",\"source\":\"agent\",",
				"data:\"text\":\"Hi\",\"sender_name\":\"Ann\",\"line_id\":\"L1\"}", "");
		assertEquals(List.of("Ann: Hi"), history());
		assertEquals("7", connection.getLastEventId());
		// Read by reflection because the reconnection time has no getter here.
		assertEquals(5000L, (long) ReflectionHelpers.getField(connection, "reconnectionTimeMillis"));

		// no id: the last one stays; a retry that is not a number is ignored; visitor lines are not shown
		feed("retry: soon", "data: {\"type\":\"line\",\"source\":\"visitor\",\"text\":\"x\"}", "");
		assertEquals("7", connection.getLastEventId());
		assertEquals(5000L, (long) ReflectionHelpers.getField(connection, "reconnectionTimeMillis"));
		// an event without data is dropped but its id counts; data that is not JSON is an error, not a crash
		feed("id: 8", "", "id: 9", "data: not json", "", "id: 10", "data: {\"type\":\"line\",\"source\":\"agent\",\"text\":\"Back\",\"sender_name\":\"Ann\",\"line_id\":\"L2\"}", "");
		// The id of the event with invalid data also counted before 10 replaced it.
		assertEquals("10", connection.getLastEventId());
		assertEquals(List.of("Ann: Hi", "Ann: Back"), history());
	}

	@Test
	public void anAgentLineSentTwiceShowsOnce() {
		String line = "data: {\"type\":\"line\",\"source\":\"agent\",\"text\":\"Hello\",\"sender_name\":\"Ann\",\"line_id\":\"%s\"}";
		feed(String.format(line, "L1"), "", String.format(line, "L1"), "", String.format(line, "L2"), "");
		// Sending L1 twice adds it once, but L2 with the same text is added. Duplicates go by
		// line_id, not by text.
		assertEquals(List.of("Ann: Hello", "Ann: Hello"), history());
		assertEquals("L2", manager.getChatHistory().get(1).getItemId());
	}
}
