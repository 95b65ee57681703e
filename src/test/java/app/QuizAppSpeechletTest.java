/*
 * Runs end-to-end conversations against the real server and database. start launches a child Java
 * process from stubs/SnsStub.java, whose output lines carry each SMS, and points the SDK at it
 * through system properties. It then reseeds every table and starts Main on a free port. Each test
 * talks through say, which keeps session state in the instance fields; JUnit creates a new
 * instance per test, so each starts with empty attributes. The tests share one database and one
 * SMS line stream, so a test that causes an SMS must read its line.
 */
package app;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

// Every conversation goes through the started servlet as JSON, each response's sessionAttributes carried
// into the next request, as the voice service does. The SMS goes to the SNS stand-in in stubs/.
class QuizAppSpeechletTest {

    /**
     * Seeded as the user's pin; the log-in helpers read its digits to answer position questions.
     */
    static final String PIN = "1234";
    static final String PASSWORD = "SecretWord7";
    /**
     * Computed once at class load, in the ISO yyyy-MM-dd form used both in inserts and in date
     * slots.
     */
    static final String TODAY = LocalDate.now().toString();
    static final String TOMORROW = LocalDate.now().plusDays(1).toString();
    // Every balance is 4.35, which floating point holds as 4.3499...
    static final Map<String, String> BALANCES = Map.of(
            "Current", "You current balance is 4 dollars and 35 cents on your current account",
            "Money Market", "You money market balance is 4 dollars and 35 cents on your money market account",
            "Saving", "You have 4 dollars and 35 cents on your savings account",
            "Mortgage", "You have 4 dollars and 35 cents left to pay");

    static Server server;
    /**
     * Its stdout and stderr are merged; the first line announces the port, then one line follows
     * per SMS.
     */
    static Process snsStub;
    static BufferedReader smsLines;
    static ObjectMapper mapper = new ObjectMapper();

    /**
     * Sent as session.attributes and replaced by each response's sessionAttributes; tests also
     * edit or reset it to set up a session state.
     */
    Map<String, Object> attributes = new HashMap<>();
    /**
     * The shouldEndSession value of the last response.
     */
    boolean sessionEnded;

    @BeforeAll
    static void start() throws Exception {
        // Runs the single-file program with this JDK's launcher; argument 0 makes it bind a free
        // port.
        snsStub = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/SnsStub.java", "0")
                .redirectErrorStream(true).start();
        smsLines = new BufferedReader(new InputStreamReader(snsStub.getInputStream()));
        // readLine blocks until the listening line appears; stripping non-digits leaves only the
        // port, so "... port 40123" gives 40123.
        System.setProperty("sns.endpoint", "http://localhost:" + smsLines.readLine().replaceAll("\\D", ""));
        // The SDK's default region and credential providers read these properties, so no account
        // setup is needed on the machine.
        System.setProperty("aws.region", "us-east-1");
        System.setProperty("aws.accessKeyId", "test");
        System.setProperty("aws.secretKey", "test");
        // Turns off the servlet's request signature verification, since the requests built here
        // are unsigned.
        System.setProperty("com.amazon.speech.speechlet.servlet.disableRequestSignatureCheck", "true");

        // db.url has no default here, so the test JVM must be given it; user and password fall
        // back as in DatabaseToolkit.
        try(Connection connection = DriverManager.getConnection(System.getProperty("db.url"),
                System.getProperty("db.user", "root"), System.getProperty("db.password", ""))) {
            // Emptying all five tables makes the counts asserted below exact, whatever earlier
            // runs left behind.
            for(String table : new String[] {"users", "worker_events", "environments", "mortgage_offers", "product_purchases"})
                sql(connection, "DELETE FROM " + table);
            // The one user has id 1, all four balances 4.35 and a spend value of 42.
            sql(connection, "INSERT INTO users VALUES (1, 'Anna', '+15550001111', ?, ?, 4.35, 4.35, 4.35, 4.35, 42)", PIN, PASSWORD);
            // Login's bug columns add up to 3 + 1 = 4, and finance has 5 in one column; MI has no
            // row, so its count is 0.
            sql(connection, "INSERT INTO environments VALUES ('login', TRUE, 3, 0, 1, 0, 0), ('finance', FALSE, 2, 5, 0, 0, 0)");
            // One short event tomorrow for one worker and an all-day event ten days ahead for
            // another, read by the calendar and holiday tests.
            sql(connection, "INSERT INTO worker_events (worker_first_name, title, event_date, start_time, end_time) VALUES " +
                    "('John', 'Standup', ?, '09:00', '09:15'), ('Mary', 'Holidays', ?, '00:00', '23:59')", TOMORROW,
                    LocalDate.now().plusDays(10).toString());
            // One offer today and one two months old, so the last-month count is 1.
            sql(connection, "INSERT INTO mortgage_offers (user_id, offer_date) VALUES (1, ?), (1, ?)", TODAY,
                    LocalDate.now().minusMonths(2).toString());
            // User 1 twice and user 2 once today, user 3 two months ago: two distinct buyers
            // within the month.
            sql(connection, "INSERT INTO product_purchases (user_id, product_name, purchase_date) VALUES " +
                    "(1, 'fast credit', ?), (1, 'fast credit', ?), (2, 'fast credit', ?), (3, 'fast credit', ?)",
                    TODAY, TODAY, TODAY, LocalDate.now().minusMonths(2).toString());
        }

        // Port 0 lets Jetty choose; say reads the real port from the connector.
        server = Main.start(0);
    }

    @AfterAll
    static void stop() throws Exception {
        server.stop();
        snsStub.destroy();
    }

    /**
     * Binds values to placeholders in order and runs the statement as an update.
     */
    static void sql(Connection connection, String sql, Object... values) throws Exception {
        try(PreparedStatement statement = connection.prepareStatement(sql)) {
            for(int i = 0; i < values.length; i ++)
                statement.setObject(i + 1, values[i]);
            statement.executeUpdate();
        }
    }

    // Sends one request of the session; slots come as name, value pairs. Returns the spoken text.
    String say(String intentName, String... slots) throws Exception {
        Map<String, Object> slotMap = new HashMap<>();
        // Slots come in name, value pairs, and each becomes {name, value} under its name, e.g.
        // accountName, Saving gives {accountName: {name: accountName, value: Saving}}.
        for(int i = 0; i < slots.length; i += 2)
            slotMap.put(slots[i], Map.of("name", slots[i], "value", slots[i + 1]));
        // Copied into a HashMap because Map.of is immutable and the launch case below edits it.
        Map<String, Object> request = new HashMap<>(Map.of("requestId", "request", "timestamp", "2026-12-17T10:00:00Z",
                "locale", "en-US", "type", "IntentRequest", "intent", Map.of("name", intentName, "slots", slotMap)));
        // The name LaunchRequest switches the request to a launch, which carries no intent.
        if(intentName.equals("LaunchRequest")) {
            request.put("type", "LaunchRequest");
            request.remove("intent");
        }
        // session.new is always false; all state travels in attributes.
        Map<String, Object> envelope = Map.of("version", "1.0", "request", request, "session", Map.of("new", false,
                "sessionId", "session", "application", Map.of("applicationId", "app"), "user", Map.of("userId", "user"),
                "attributes", attributes));

        int port = ((ServerConnector)server.getConnectors()[0]).getLocalPort();
        HttpResponse<String> response = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://localhost:" + port + "/"))
                .POST(HttpRequest.BodyPublishers.ofString(mapper.writeValueAsString(envelope))).build(), HttpResponse.BodyHandlers.ofString());
        // Any status other than 200 fails the test, with the body as the message.
        assertEquals(200, response.statusCode(), response.body());

        JsonNode json = mapper.readTree(response.body());
        // A missing or null sessionAttributes resets the state, so the next request starts a fresh
        // session.
        attributes = json.hasNonNull("sessionAttributes") ? mapper.convertValue(json.get("sessionAttributes"), Map.class) : new HashMap<>();
        sessionEnded = json.get("response").get("shouldEndSession").asBoolean();
        // Assumes every response speaks plain text.
        return json.get("response").get("outputSpeech").get("text").asText();
    }

    // Answers the two pin and the two password questions, the first of them asked in text; returns the last answer
    String answerLogInQuestions(String text, String pin) throws Exception {
        // Four rounds: the first two are answered from the pin, the last two from PASSWORD, each
        // position taken from the previous reply.
        for(int i = 0; i < 4; i ++) {
            Matcher position = Pattern.compile("at the position (\\d+)").matcher(text);
            assertTrue(position.find(), text);
            String secret = i < 2 ? pin : PASSWORD;
            // E.g. "at the position 3" with pin 1234 sends charAt(2), which is 3.
            text = say("CharIntent", "char", String.valueOf(secret.charAt(Integer.parseInt(position.group(1)) - 1)));
        }
        return text;
    }

    String sentCode() throws Exception {
        // Blocks until the next line arrives, so calling it when no SMS was sent waits forever.
        String line = smsLines.readLine();
        assertTrue(line.startsWith("SMS to +15550001111: Your code is "), line);
        // The code is the last four characters of the line.
        return line.substring(line.length() - 4);
    }

    String logIn() throws Exception {
        // The fourth answer must announce that the SMS went out.
        assertEquals("SMS message with code was sent to you. Please tell what code have you got",
                answerLogInQuestions(say("LoginIntent"), PIN));
        // Returns the reply to the code, the greeting on success.
        return say("PhoneCodeIntent", "code", sentCode());
    }

    @Test
    void launchHelpAndStop() throws Exception {
        assertEquals("Hello, welcome to the application", say("LaunchRequest"));
        assertTrue(say("AMAZON.HelpIntent").contains("SQL Exception. The environments are:Login, "));
        assertEquals("Goodbye", say("AMAZON.StopIntent"));
        // Stop and cancel both end the session, and so does an unknown intent.
        assertTrue(sessionEnded);
        assertEquals("Goodbye", say("AMAZON.CancelIntent"));
        assertTrue(sessionEnded);
        say("NoSuchIntent");
        assertTrue(sessionEnded);
    }

    @Test
    void customerLogsInWithTheCodeFromTheSms() throws Exception {
        assertEquals("Hello, Anna, you are now logged in. ", logIn());
    }

    @Test
    void wrongCodeMayBeSaidOnceMore() throws Exception {
        answerLogInQuestions(say("LoginIntent"), PIN);
        String code = sentCode();
        // Any code but the real one; 1111 is used only when the real code happens to be 0000.
        String wrongCode = code.equals("0000") ? "1111" : "0000";
        assertEquals("Sorry, your code was not right, say your code again", say("PhoneCodeIntent", "code", wrongCode));
        assertEquals("Hello, Anna, you are now logged in. ", say("PhoneCodeIntent", "code", code));

        // A second log-in: two wrong codes in a row end with a yes/no question, after which a code
        // is no longer accepted.
        answerLogInQuestions(say("LoginIntent"), PIN);
        sentCode();
        say("PhoneCodeIntent", "code", wrongCode);
        assertEquals("Sorry, your code was not right again. Do you want to try again?", say("PhoneCodeIntent", "code", wrongCode));
        assertEquals("I wasn't expecting four-digit number from you now", say("PhoneCodeIntent", "code", code));
    }

    @Test
    void wrongPinFindsNoUser() throws Exception {
        assertEquals("Sorry, I can't find user with that info. Do you want to try again?",
                answerLogInQuestions(say("LoginIntent"), "5678"));
        // Yes after a failed search starts the questions over.
        assertTrue(say("YesNoIntent", "yesNo", "yes").startsWith("Say pin digit at the position "));
    }

    @Test
    void noDropsTheLogIn() throws Exception {
        // A question that needs log-in, then declining, leaves no question pending for the later
        // yes.
        say("SpendSummaryIntent");
        assertEquals("Ok, what do you want to do instead?", say("YesNoIntent", "yesNo", "no"));
        assertEquals("Sorry, I didn't ask you such a question", say("YesNoIntent", "yesNo", "yes"));
    }

    @Test
    void balanceIsAnsweredRightAfterLogIn() throws Exception {
        for(Map.Entry<String, String> balance : BALANCES.entrySet()) {
            // Each account starts with a new, logged-out session.
            attributes = new HashMap<>();
            assertEquals("You need to be logged in to get that information. Do you want to log in?",
                    say("BalanceIntent", "accountName", balance.getKey()));
            answerLogInQuestions(say("YesNoIntent", "yesNo", "yes"), PIN);
            assertEquals("Hello, Anna, you are now logged in. " + balance.getValue(), say("PhoneCodeIntent", "code", sentCode()));
        }
    }

    @Test
    void balancesWhenLoggedIn() throws Exception {
        logIn();
        for(Map.Entry<String, String> balance : BALANCES.entrySet())
            assertEquals(balance.getValue(), say("BalanceIntent", "accountName", balance.getKey()));
        assertEquals("Sorry, I couldn't recognize your words", say("BalanceIntent", "accountName", "?"));
    }

    @Test
    void questionAfterTimeOutAsksToLogInAgain() throws Exception {
        logIn();
        // Backdating the last question by 16 minutes makes the next question count as timed out.
        attributes.put("LAST_LOGGED_IN_QUESTION_TIME", String.valueOf(System.currentTimeMillis() - 16 * 60 * 1000));
        assertEquals("Sorry, your session timed out, you have to log in again. Do you want to do so?",
                say("BalanceIntent", "accountName", "Saving"));
        // The stage attribute shows the session now waits for a yes/no on logging in again.
        assertEquals("INPUT_WANT_TO_LOG_IN", attributes.get("STAGE"));
    }

    @Test
    void spendSummary() throws Exception {
        say("SpendSummaryIntent");
        answerLogInQuestions(say("YesNoIntent", "yesNo", "yes"), PIN);
        assertEquals("Hello, Anna, you are now logged in. You have spent 42", say("PhoneCodeIntent", "code", sentCode()));
        assertEquals("You spent 42", say("SpendSummaryIntent"));
    }

    @Test
    void bugCounts() throws Exception {
        // Each count follows from the seeded environment rows, e.g. login's 3 + 0 + 1 + 0 + 0 = 4.
        assertEquals("Number of bugs of type Stack Overflow Exception is 5", say("NumberOfBugsOfTypeIntent", "bugType", "Stack Overflow Exception"));
        assertEquals("Number of bugs in environment Login is 4", say("NumberOfBugsInEnvIntent", "environment", "Login"));
        assertEquals("Number of bugs of type Array Index Out Of Bounds Exception in environment Finance is 5",
                say("NumberOfBugsOfTypeInEnvIntent", "bugType", "Array Index Out Of Bounds Exception", "environment", "Finance"));
        assertEquals("There are no bugs of type SQL Exception in environment Finance",
                say("NumberOfBugsOfTypeInEnvIntent", "bugType", "SQL Exception", "environment", "Finance"));
        assertEquals("Environment MI has no bugs", say("NumberOfBugsInEnvIntent", "environment", "MI"));
    }

    @Test
    void unknownEnvironmentOrBugType() throws Exception {
        assertTrue(say("NumberOfBugsOfTypeIntent", "bugType", "Null Pointer").startsWith("Sorry, I couldn't recognize bug name."));
        assertTrue(say("NumberOfBugsInEnvIntent", "environment", "?").startsWith("Sorry, I couldn't recognize environment name."));
        // An unknown environment in the up question gets its own generic message.
        assertEquals("Sorry, something it what you said was wrong, try again", say("IsEnvUpIntent", "environment", "Kitchen"));
    }

    @Test
    void environmentUp() throws Exception {
        assertEquals("Environment Login is up and running", say("IsEnvUpIntent", "environment", "Login"));
        assertEquals("Environment Finance is not running", say("IsEnvUpIntent", "environment", "Finance"));
    }

    @Test
    void businessNumbersOfTheLastMonth() throws Exception {
        // Only today's offer falls within the month.
        assertEquals("1 mortgages were offered to users in the past month", say("NumberOfMortgagesOfferedIntent"));
        // Users 1 and 2 are counted once each; user 3's purchase is too old.
        assertEquals("Number of customers who have bought Fast Credit in the last month is 2",
                say("NumberOfUsersUsingProductIntent", "productName", "Fast Credit"));
        assertEquals("No one has bought quick money in the last month", say("NumberOfUsersUsingProductIntent", "productName", "quick money"));
    }

    @Test
    void employeeCalendar() throws Exception {
        // The calendar asks the worker to log in by name first.
        assertEquals("Sorry, you are not logged in. Say my name is, please", say("MyCalendarOnDateIntent", "date", TOMORROW));
        assertEquals("Hello, Peter", say("WorkerLogInIntent", "personName", "Peter"));
        assertEquals("You have no events for that day", say("MyCalendarOnDateIntent", "date", TOMORROW));
        assertEquals("Sorry, I couldn't hear the start time, try again",
                say("ArrangeMeetingIntent", "date", TOMORROW, "startTime", "?", "endTime", "11:00"));
        // The database rejects the impossible date, so scheduleEvent returns false.
        assertEquals("Sorry, I couldn't add event to your calendar",
                say("ArrangeMeetingIntent", "date", "2026-13-45", "startTime", "10:00", "endTime", "11:00"));
        assertEquals("Meeting added to your calendar", say("ArrangeMeetingIntent", "date", TOMORROW, "startTime", "10:00", "endTime", "11:00"));
        // Reads back the meeting added just above, with times in HH:mm form.
        assertEquals("Here are your events for that day: " + System.lineSeparator() + "Meeting from 10:00 till 11:00, ",
                say("MyCalendarOnDateIntent", "date", TOMORROW));
    }

    @Test
    void whenSomeoneIsBusy() throws Exception {
        assertEquals("Here is when John is busy on that date:" + System.lineSeparator() + " from 09:00 till 09:15, ",
                say("WhenFreeOnDateIntent", "personName", "John", "date", TOMORROW));
        // The seeded event is tomorrow, so today has none.
        assertEquals("John has no events today", say("WhenFreeOnDateIntent", "personName", "John", "date", TODAY));
        assertEquals("Sorry, I could not understand your day", say("WhenFreeOnDateIntent", "personName", "John", "date", "?"));
    }

    @Test
    void holidaysBeforeDate() throws Exception {
        // The all-day event ten days ahead lies before a date 20 days out but not before one 5
        // days out.
        assertEquals("Yes, Mary is on holidays before that date",
                say("IsOnHolidayBefore", "personName", "Mary", "date", LocalDate.now().plusDays(20).toString()));
        assertEquals("No, Mary doesn't have holidays before that date",
                say("IsOnHolidayBefore", "personName", "Mary", "date", LocalDate.now().plusDays(5).toString()));
    }
}
