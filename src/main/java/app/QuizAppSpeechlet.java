/*
 * Answers voice requests for a speechlet that serves bank customers, developers, business users
 * and employees. onIntent reads the intent name and the session's STAGE and WORKER_STAGE
 * attributes, stores the request's session and intent in fields, and then calls one private
 * handler for each intent name; any exception a handler throws becomes a generic apology. Customer
 * login is a multi-turn state machine kept in session attributes: two random PIN positions, then
 * two random password positions, then a user lookup, then a four-digit code sent by SMSToolkit
 * that the customer must repeat. A balance or spend question asked before login is remembered in
 * INTENT_AFTER_LOGIN and answered once the code is accepted, and logged-in questions expire after
 * 15 idle minutes. Handlers that query data first call DatabaseToolkit.connect and poll until it
 * reports either a connection or a failure.
 */
package app;

import com.amazon.speech.slu.Intent;
import com.amazon.speech.slu.Slot;
import com.amazon.speech.speechlet.IntentRequest;
import com.amazon.speech.speechlet.LaunchRequest;
import com.amazon.speech.speechlet.Session;
import com.amazon.speech.speechlet.SessionEndedRequest;
import com.amazon.speech.speechlet.SessionStartedRequest;
import com.amazon.speech.speechlet.Speechlet;
import com.amazon.speech.speechlet.SpeechletException;
import com.amazon.speech.speechlet.SpeechletResponse;
import com.amazon.speech.ui.Card;
import com.amazon.speech.ui.OutputSpeech;
import com.amazon.speech.ui.PlainTextOutputSpeech;
import com.amazon.speech.ui.Reprompt;
import com.amazon.speech.ui.SimpleCard;
import com.amazon.speech.ui.SsmlOutputSpeech;

import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Random;

/**
 * The handlers read per-request state from the fields session, intent, currentStage and
 * currentWorkerStage, so they only work after onIntent has filled those fields for the current
 * request.
 */
public class QuizAppSpeechlet implements Speechlet {

    /**
     * Every card built by this class uses this as its title, including cards from the one-argument
     * createCard.
     */
    private static String appName = "Test Bank App";
    private static String onLaunchText = "Hello, welcome to the application";

    /**
     * Used as the name when a request carries no intent; it matches none of the branches, so such
     * a request gets the not-prepared reply and the session ends.
     */
    public static final String DEFAULT_INTENT_NAME = "NO_NAME";
    /**
     * PIN positions are drawn as 1 + nextInt(PIN_LENGTH), which gives a value from 1 to 4.
     */
    public static final int PIN_LENGTH = 4;
    /**
     * Password positions are drawn as 1 + nextInt(MIN_PASS_LENGTH), so any position from 1 to 11
     * can be asked for.
     */
    public static final int MIN_PASS_LENGTH = 11;
    /**
     * 15 * 60 * 1000 = 900000 ms. A logged-in customer whose last answered question is older than
     * this is logged out on the next balance or spend request.
     */
    public static final int MAX_LAST_LOGGED_IN_QUESTION_TIME = 15 * 60 * 1000;

    private HashMap<Integer, Integer> pinMask = new HashMap<>();
    private HashMap<Integer, String> passMask = new HashMap<>();

    /**
     * Parsed from STAGE at the start of each onIntent call. Handlers compare against this field
     * but write new stages only to the session, so a stage change takes effect on the next
     * request.
     */
    Stage currentStage;
    /**
     * Parsed from WORKER_STAGE in onIntent. onMyCalendarOnDateIntent and onArrangeMeetingIntent
     * read the attribute again, and it holds the same value during the request.
     */
    WorkerStage currentWorkerStage;

    @Override
    public void onSessionStarted(SessionStartedRequest request, Session session) throws SpeechletException {

    }

    @Override
    public SpeechletResponse onLaunch(LaunchRequest request, Session session) throws SpeechletException {
        // The greeting is spoken, used as the reprompt and shown on the card, and the session
        // stays open for the first intent.
        SpeechletResponse response = newSimpleAskResponse(onLaunchText);
        response.setCard(createCard(appName, onLaunchText));

        return response;
    }

    /**
     * Holds the question to answer after login. It is reset to NONE when a login starts and
     * reloaded from INTENT_AFTER_LOGIN when the SMS code is accepted.
     */
    IntentAfterLogin currentIntentAfterLogin = IntentAfterLogin.NONE;
    Session session;
    Intent intent;
    @Override
    public SpeechletResponse onIntent(IntentRequest request, Session session) throws SpeechletException {

        // Stored in fields so that the handlers, which take no parameters, can read the current
        // session and intent.
        this.session = session;

        intent = request.getIntent();
        // A request without an intent gets DEFAULT_INTENT_NAME, which matches no branch below.
        String intentName = (intent != null) ? intent.getName() : DEFAULT_INTENT_NAME;

        // A new session gets NOT_LOGGED_IN for both stages, so valueOf always receives a value.
        // valueOf throws for a name that is not a constant, and these lines run before the try, so
        // such an error does not turn into the generic reply.
        if(session.getAttribute("STAGE") == null)
            session.setAttribute("STAGE", "NOT_LOGGED_IN");
        currentStage = Stage.valueOf((String)session.getAttribute("STAGE"));
        if(session.getAttribute("WORKER_STAGE") == null)
            session.setAttribute("WORKER_STAGE", "NOT_LOGGED_IN");
        currentWorkerStage = WorkerStage.valueOf((String)session.getAttribute("WORKER_STAGE"));

        // Any exception from a handler gets the generic apology below, and the session stays open.
        // Examples are a missing slot (slots.get returns null), an unknown enum name, or a stored
        // date that fails to parse.
        try {
            if (intentName.equals("LoginIntent")) {
                return onLoginIntent();

            } else if (intentName.equals("BalanceIntent")) {
                return onBalanceIntent();

            } else if (intentName.equals("SpendSummaryIntent")) {
                return onSpendSummaryIntent();

            } else if (intentName.equals("CharIntent")) {
                return onCharIntent();

            } else if (intentName.equals("YesNoIntent")) {
                return onYesNoIntent();

            } else if (intentName.equals("PhoneCodeIntent")) {
                return onPhoneCodeIntent();

            } else if (intentName.equals("NumberOfBugsOfTypeIntent")) {
                return onNumberOfBugsOfTypeIntent();

            } else if (intentName.equals("NumberOfBugsInEnvIntent")) {
                return onNumberOfBugsInEnvIntent();

            } else if (intentName.equals("NumberOfBugsOfTypeInEnvIntent")) {
                return onNumberOfBugsOfTypeInEnvIntent();

            } else if (intentName.equals("IsEnvUpIntent")) {
                return onIsEnvUpIntent();

            } else if(intentName.equals("NumberOfMortgagesOfferedIntent")) {
                return onNumberOfMortgagesOfferedIntent();

            } else if(intentName.equals("NumberOfUsersUsingProductIntent")) {
                return onNumberOfUsersUsingProductIntent();

            } else if(intentName.equals("MyCalendarOnDateIntent")) {
                return onMyCalendarOnDateIntent();

            } else if(intentName.equals("WorkerLogInIntent")) {
                return onWorkerLogInIntent();

            } else if(intentName.equals("WhenFreeOnDateIntent")) {
                return onWhenFreeOnDateIntent();

            } else if(intentName.equals("ArrangeMeetingIntent")) {
                return onArrangeMeetingIntent();

            } else if(intentName.equals("IsOnHolidayBefore")) {
                return onIsOnHolidayBeforeIntent();

            } else if ("AMAZON.HelpIntent".equals(intentName)) {
                // The five bug type names read out here are the same strings that the two bug-type
                // handlers accept, ignoring case.
                return getResponseWithText(
                        "This app contains four main parts: " +
                                "If you are a bank customer - you can log in, then ask about the balance at any of" +
                                " your account,  and about your spend summary." +
                                "If you are a developer, you can ask about the number of bugs on the last build in " +
                                "some environment, the number of bugs of some type, or the number of bugs of some type in some environment. " +
                                "The types of bugs are:" +
                                "Stack Overflow Exception, " +
                                "Array Index Out Of Bounds Exception, " +
                                "Class Cast Exception, " +
                                "Class Not Found Exception, " +
                                "SQL Exception. " +
                                "The environments are:" +
                                "Login, " +
                                "Finance, " +
                                "Development, " +
                                "MI and" +
                                "Office." +
                                "Also, you can ask whether some environment is running, or not." +
                                "If you represent business segment, you can ask about the number of mortgages offered to " +
                                "clients in the last month, or how many users used a certain product in the last month." +
                                "The products you can ask about are:" +
                                "personal un-secured loan, " +
                                "fast credit, " +
                                "quick money, " +
                                "android application, " +
                                "apple pay application, " +
                                "super speed. " +
                                "If you are an employee, after you log in with your name, " +
                                "You can ask what is your calendar for a certain day," +
                                "Get info about when someone is free on a certain day," +
                                "You can arrange meeting on some day with time bounds and it will automatically be added to " +
                                "your calendar" +
                                "Also, you can ask whether someone has holidays before a certain date"
                                );

            } else if ("AMAZON.StopIntent".equals(intentName)) {
                // Stop and Cancel both say Goodbye and end the session.
                return getEndingResponseWithText("Goodbye");

            } else if ("AMAZON.CancelIntent".equals(intentName)) {
                return getEndingResponseWithText("Goodbye");

            } else {
                // That would finish session
                SpeechletResponse resp = getResponseWithText("Sorry, it looks like an app is not prepared fot he intent you gave " +
                        "it. Try again later");
                // Only unrecognised intents, Stop and Cancel end the session; every other reply
                // keeps it open.
                resp.setShouldEndSession(true);
                return resp;
            }

        } catch(Exception e) {
            return getResponseWithText("Sorry, something it what you said was wrong, try again");
        }

    }

    @Override
    public void onSessionEnded(SessionEndedRequest request, Session session) throws SpeechletException {

    }


    /**
     * Answers yes when the named person has at least one event titled Holidays, in any case, dated
     * strictly after the current time and strictly before the spoken date. No worker login is
     * required.
     */
    private SpeechletResponse onIsOnHolidayBeforeIntent() {

        Map<String, Slot> slots = intent.getSlots();
        Slot personNameSlot = slots.get("personName");
        String workerFirstName = personNameSlot.getValue();

        Slot dateSlot = slots.get("date");
        String date = dateSlot.getValue();

        // Only values of exactly ten characters, the length of a yyyy-MM-dd date, get past this
        // check. A null date throws here and gets onIntent's generic reply.
        if(date.length() != 10)
            return getResponseWithText("Sorry, I could not understand your day");

        // Polls every 50 ms until DatabaseToolkit reports either a connection or a failure, with
        // no other time limit. An interrupt is only printed, and polling continues. The same wait
        // comes before each database query in this class.
        DatabaseToolkit.connect();

        while(!DatabaseToolkit.hasConnected() && !DatabaseToolkit.isFailedConnection()) {
            try {
                Thread.sleep(50);
            } catch(InterruptedException ex) {
                ex.printStackTrace();
            }
        }


        if(DatabaseToolkit.hasConnected()) {


            // All of the person's events are loaded, and the date and title filtering happens here
            // rather than in the query.
            LinkedList<WorkerEvent> events = DatabaseToolkit.getEventsOfWorker(workerFirstName);

            // Parsed dates fall at midnight in the JVM default time zone. An event dated today
            // therefore normally has a time earlier than now and is excluded by the filter.
            SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd");
            try {
                Date d = f.parse(date);

                long milliseconds = d.getTime();
                LinkedList<WorkerEvent> holidayEventsBeforeDate = new LinkedList<>();

                // Each stored event date is parsed again inside the filter. A malformed date
                // throws a RuntimeException that escapes the stream and ends in onIntent's generic
                // reply, not in the catch below.
                events.stream().filter(x -> {
                    try {
                        return f.parse(x.getDate()).getTime() < milliseconds && f.parse(x.getDate()).getTime() > System.currentTimeMillis() &&
                                x.getTitle().equalsIgnoreCase("Holidays");
                    } catch(ParseException e) {
                        e.printStackTrace();
                        throw new RuntimeException("Wrong database date format");
                    }
                }).forEach(holidayEventsBeforeDate::add);

                // The collected list is used only to check whether it is empty, so one matching
                // event is enough for yes.
                if(!holidayEventsBeforeDate.isEmpty())
                    return getResponseWithText("Yes, " + workerFirstName + " is on holidays before that date");
                else
                    return getResponseWithText( "No, " + workerFirstName + " doesn't have holidays before that date");

            } catch(ParseException e) {
                e.printStackTrace();
            }

            // Reached only when a ten-character spoken date fails to parse as yyyy-MM-dd.
            return getResponseWithText("Sorry, I couldn't recognize the day you named");

        } else {
            return getResponseWithText("Sorry, I can't connect to the database");
        }

    }

    /**
     * Compares the spoken code with SENT_CODE while the stage is INPUT_CODE or INPUT_CODE_2. A
     * match logs the customer in, reloads the user by USER_ID and answers any pending question. A
     * first miss moves to INPUT_CODE_2 for one retry; a second miss drops USER_ID and asks whether
     * to start over.
     */
    private SpeechletResponse onPhoneCodeIntent() {

        Map<String, Slot> slots = intent.getSlots();
        Slot codeSlot = slots.get("code");
        String saidCode = codeSlot.getValue();

        // "?" is the value the handlers treat as unrecognised speech; it gets an apology and
        // leaves the stage unchanged.
        if(saidCode.equals("?")) {
            return getResponseWithText("Sorry, I couldn't recognize your words");
        }

        if(currentStage == Stage.INPUT_CODE || currentStage == Stage.INPUT_CODE_2) {

            // SENT_CODE is always set together with the move to INPUT_CODE in onCharIntent, so it
            // exists in both accepted stages.
            String sentCode = (String)session.getAttribute("SENT_CODE");
            // Plain string equality, so the spoken value must match the four stored characters
            // exactly, including a leading zero such as in 0427.
            if(sentCode.equals(saidCode)) {
                // The stage becomes LOGGED_IN as soon as the code matches; the failure branches
                // below overwrite it with INPUT_WANT_TO_LOG_IN.
                session.setAttribute("STAGE", "LOGGED_IN");
                session.setAttribute("LAST_LOGGED_IN_QUESTION_TIME", String.valueOf(System.currentTimeMillis()));

                DatabaseToolkit.connect();

                while(!DatabaseToolkit.hasConnected() && !DatabaseToolkit.isFailedConnection()) {
                    try {
                        Thread.sleep(50);
                    } catch(InterruptedException ex) {
                        ex.printStackTrace();
                    }
                }

                if(DatabaseToolkit.hasConnected()) {

                    // The full user list is filtered by the USER_ID saved after the password step,
                    // and the first match is used.
                    LinkedList<User> matchingUsers = UsersToolkit.getUserWithId(DatabaseToolkit.getUsers(), (String) session.getAttribute("USER_ID"));
                    if(!matchingUsers.isEmpty()) {
                        User user = matchingUsers.getFirst();

                        session.setAttribute("STAGE", "LOGGED_IN");
                        session.setAttribute("LAST_LOGGED_IN_QUESTION_TIME", String.valueOf(System.currentTimeMillis()));
                        session.setAttribute("USER_ID", user.getId());

                        currentIntentAfterLogin = IntentAfterLogin.NONE;
                        // The pending question is read and then removed, so it is answered at most
                        // once. With no stored value, NONE adds nothing to the greeting.
                        if(session.getAttribute("INTENT_AFTER_LOGIN") != null)
                            currentIntentAfterLogin = IntentAfterLogin.valueOf((String)session.getAttribute("INTENT_AFTER_LOGIN"));
                        session.removeAttribute("INTENT_AFTER_LOGIN");

                        // The greeting always comes first, and the pending answer, if any, is
                        // appended to it.
                        String s = "Hello, " + user.getName() + ", you are now logged in. ";
                        switch(currentIntentAfterLogin) {
                            case NONE:
                                s += "";
                                break;

                            case FINANCE_GET_BALANCE_SAVING:
                                // Dollars come from truncation, and cents from the rounded total
                                // in cents minus the dollars times 100. For 12.34: (int)12.34 =
                                // 12, Math.round(12.34 * 100) = 1234, and 1234 - 12 * 100 = 34
                                // cents. The cast binds before * 100, so the truncated dollars are
                                // what gets multiplied.
                                s += "You have " + (int)user.getSavingBalance() + " dollars and " +
                                        ((int)Math.round(user.getSavingBalance()*100)-(int)user.getSavingBalance()*100) + " cents on your savings account";
                                break;

                            case FINANCE_GET_BALANCE_MORTGAGE:
                                s += "You have " + (int)user.getMortgageBalance() + " dollars and " +
                                        ((int)Math.round(user.getMortgageBalance()*100)-(int)user.getMortgageBalance()*100) + " cents left to pay";
                                break;

                            case FINANCE_GET_BALANCE_CURRENT:
                                s += "You current balance is " + (int)user.getCurrentBalance() + " dollars and " +
                                        ((int)Math.round(user.getCurrentBalance()*100)-(int)user.getCurrentBalance()*100) + " cents on your current account";
                                break;

                            case FINANCE_GET_BALANCE_MONEY_MARKET:
                                s += "You money market balance is " + (int)user.getMoneyMarketBalance() + " dollars and " +
                                        ((int)Math.round(user.getMoneyMarketBalance()*100)-(int)user.getMoneyMarketBalance()*100) + " cents on your money market account";
                                break;

                            // An account name that was not recognised before login gets only the
                            // greeting.
                            case FINANCE_GET_BALANCE_UNKNOWN:
                                s += "";
                                break;

                            case FINANCE_GET_SPEND_SUMMARY:
                                // getSpendPercentage is appended as returned, with no unit added.
                                s += "You have spent " + user.getSpendPercentage();
                                break;

                            default:
                                s += "";
                                break;
                        }

                        return getResponseWithText(s);

                    } else {
                        // The code matched but the stored id no longer finds a user, so the next
                        // yes restarts the PIN step.
                        session.setAttribute("STAGE", "INPUT_WANT_TO_LOG_IN");
                        return getResponseWithText("I cannot find user with info that was saved in the session. Looks like this user was removed a moment ago");
                    }

                } else {
                    session.setAttribute("STAGE", "INPUT_WANT_TO_LOG_IN");
                    return getResponseWithText("Sorry, I can't connect to the database. Do you want to try again?");
                }

            } else {
                // Two attempts in total: INPUT_CODE allows one retry and INPUT_CODE_2 allows none.
                if(currentStage == Stage.INPUT_CODE) {
                    session.setAttribute("STAGE", "INPUT_CODE_2");
                    return getResponseWithText("Sorry, your code was not right, say your code again");

                } else {
                    session.setAttribute("STAGE", "INPUT_WANT_TO_LOG_IN");
                    // USER_ID is removed, so a new attempt has to repeat the PIN and password
                    // steps.
                    session.removeAttribute("USER_ID");
                    return getResponseWithText("Sorry, your code was not right again. Do you want to try again?");
                }
            }

        } else {
            // Reached in every other stage, including when the customer is already logged in.
            return getResponseWithText("I wasn't expecting four-digit number from you now");
        }

    }

    /**
     * Starts a fresh login from any stage. logOut clears the previous identity and challenge
     * positions, and then the first PIN position is drawn and asked for. logOut leaves
     * INTENT_AFTER_LOGIN in place, so a question asked earlier is still answered after this login.
     */
    private SpeechletResponse onLoginIntent() {
        logOut(session);

        currentIntentAfterLogin = IntentAfterLogin.NONE;
        session.setAttribute("STAGE", "INPUT_FIRST_PIN");
        // 1 + nextInt(4) gives a position from 1 to 4.
        int position = 1 + (new Random()).nextInt(PIN_LENGTH);

        // Stored so the second PIN position can avoid it and the lookup can pair it with the
        // spoken digit.
        session.setAttribute("pin1pos", position);
        SpeechletResponse response = newSimpleAskResponse("Ok, say pin digit at the position " + position);
        response.setCard(createCard(appName, "Ok, say pin digit at the position " + position));

        return response;
    }

    /**
     * Requires a name from onWorkerLogInIntent and schedules the event under that name with the
     * spoken date, start time and end time. scheduleEvent reports success as a boolean, and each
     * outcome gets its own reply.
     */
    private SpeechletResponse onArrangeMeetingIntent() {

        if(WorkerStage.valueOf((String)session.getAttribute("WORKER_STAGE")) == WorkerStage.NOT_LOGGED_IN) {
            return getResponseWithText("Sorry, you are not logged in. Say my name is, please");
        }

        String workerFirstName = (String)session.getAttribute("WORKER_FIRST_NAME");

        Map<String, Slot> slots = intent.getSlots();
        Slot dateSlot = slots.get("date");
        Slot startTimeSlot = slots.get("startTime");
        Slot endTimeSlot = slots.get("endTime");

        String date = dateSlot.getValue();
        String startTime = startTimeSlot.getValue();
        String endTime = endTimeSlot.getValue();

        // "?" gets a prompt for the specific missing part. A null slot value throws on equals and
        // gets onIntent's generic reply.
        if(date.equals("?"))
            return getResponseWithText("Sorry, I couldn't hear the date, try again");

        if(startTime.equals("?"))
            return getResponseWithText("Sorry, I couldn't hear the start time, try again");

        if(endTime.equals("?"))
            return getResponseWithText("Sorry, I couldn't hear the end time, try again");

        DatabaseToolkit.connect();

        while(!DatabaseToolkit.hasConnected() && !DatabaseToolkit.isFailedConnection()) {
            try {
                Thread.sleep(50);
            } catch(InterruptedException ex) {
                ex.printStackTrace();
            }
        }

        if(DatabaseToolkit.hasConnected()) {

            // The date and times are passed exactly as spoken; this method does not check their
            // format.
            if(DatabaseToolkit.scheduleEvent(workerFirstName, date, startTime, endTime))
                return getResponseWithText("Meeting added to your calendar");
            else
                return getResponseWithText("Sorry, I couldn't add event to your calendar");


        } else {

            return getResponseWithText("Sorry, I can't connect to the database");

        }

    }

    /**
     * Stores whatever name was recognised, without checking it against the database. That name
     * then identifies the worker for the own-calendar and meeting handlers.
     */
    private SpeechletResponse onWorkerLogInIntent() {

        // Cleared first, so an unrecognised name leaves no earlier WORKER_FIRST_NAME behind.
        session.removeAttribute("WORKER_FIRST_NAME");

        Map<String, Slot> slots = intent.getSlots();
        Slot personNameSlot = slots.get("personName");
        String workerFirstName = personNameSlot.getValue();

        if(workerFirstName != null && !workerFirstName.equals("?")) {

            // The name and the LOGGED_IN stage persist in the session until they are replaced;
            // logOut does not touch them.
            session.setAttribute("WORKER_FIRST_NAME", workerFirstName);
            session.setAttribute("WORKER_STAGE", "LOGGED_IN");

            return getResponseWithText("Hello, " + workerFirstName);

        } else {

            return getResponseWithText("Sorry, I couldn't recognize your name");

        }

    }

    /**
     * Lists the busy intervals of any named worker on a yyyy-MM-dd date. The caller does not need
     * to be logged in as a worker.
     */
    private SpeechletResponse onWhenFreeOnDateIntent() {

        Map<String, Slot> slots = intent.getSlots();
        Slot personNameSlot = slots.get("personName");
        String workerFirstName = personNameSlot.getValue();

        Slot dateSlot = slots.get("date");
        String date = dateSlot.getValue();

        if(date.length() != 10)
            return getResponseWithText("Sorry, I could not understand your day");

        DatabaseToolkit.connect();

        while(!DatabaseToolkit.hasConnected() && !DatabaseToolkit.isFailedConnection()) {
            try {
                Thread.sleep(50);
            } catch(InterruptedException ex) {
                ex.printStackTrace();
            }
        }


        if(DatabaseToolkit.hasConnected()) {

            // The database does the date filtering here, unlike the holiday check, which filters
            // in memory.
            LinkedList<WorkerEvent> events = DatabaseToolkit.getEventsOfWorkerForDate(workerFirstName, date);


            // Each event adds " from start till end, ", so the spoken list ends with a trailing
            // comma.
            if(events.size() > 0) {

                StringBuilder sb = new StringBuilder();
                sb.append("Here is when " + workerFirstName + " is busy on that date:" + System.lineSeparator());
                for (WorkerEvent e : events) {
                    sb.append(" from " + e.getStartTime() + " till " + e.getEndTime() + ", ");
                }

                return getResponseWithText(sb.toString());

            } else {
                return getResponseWithText(workerFirstName + " has no events today");

            }

        } else {
            return getResponseWithText("Sorry, I can't connect to the database");
        }
    }

    /**
     * Does the same lookup as onWhenFreeOnDateIntent, but for the logged-in worker's own name, and
     * the reply includes each event's title. Any WorkerStage other than NOT_LOGGED_IN and
     * LOGGED_IN reaches the final error reply.
     */
    private SpeechletResponse onMyCalendarOnDateIntent() {

        if(WorkerStage.valueOf((String)session.getAttribute("WORKER_STAGE")) == WorkerStage.NOT_LOGGED_IN) {
            return getResponseWithText("Sorry, you are not logged in. Say my name is, please");
        } else if(WorkerStage.valueOf((String)session.getAttribute("WORKER_STAGE")) == WorkerStage.LOGGED_IN) {

            String workerFirstName = (String)session.getAttribute("WORKER_FIRST_NAME");

            Map<String, Slot> slots = intent.getSlots();
            Slot dateSlot = slots.get("date");
            String date = dateSlot.getValue();

            if(date.length() != 10)
                return getResponseWithText("Sorry, I could not understand your day");

            DatabaseToolkit.connect();

            while(!DatabaseToolkit.hasConnected() && !DatabaseToolkit.isFailedConnection()) {
                try {
                    Thread.sleep(50);
                } catch(InterruptedException ex) {
                    ex.printStackTrace();
                }
            }


            if(DatabaseToolkit.hasConnected()) {

                // Uses the name saved by onWorkerLogInIntent, not a spoken slot.
                LinkedList<WorkerEvent> events = DatabaseToolkit.getEventsOfWorkerForDate(workerFirstName, date);


                if(events.size() > 0) {

                    StringBuilder sb = new StringBuilder();
                    sb.append("Here are your events for that day: " + System.lineSeparator());
                    for (WorkerEvent e : events) {
                        sb.append(e.getTitle() + " from " + e.getStartTime() + " till " + e.getEndTime() + ", ");
                    }

                    return getResponseWithText(sb.toString());

                } else {
                    return getResponseWithText("You have no events for that day");

                }

            } else {
                return getResponseWithText("Sorry, I can't connect to the database");

            }


        } else
            return getResponseWithText("Wrong worker stage in my calendar intent. ERROR");

    }

    /**
     * The product name is lowercased before the query, so "Fast Credit" and "fast credit" ask the
     * same thing; the reply keeps the spoken casing.
     */
    private SpeechletResponse onNumberOfUsersUsingProductIntent() {

        Map<String, Slot> slots = intent.getSlots();
        Slot productNameSlot = slots.get("productName");

        String productName = productNameSlot.getValue();
        if(productName == null || productName.equals("?"))
            return getResponseWithText("Sorry, I couldn't recognize product name");

        DatabaseToolkit.connect();

        while(!DatabaseToolkit.hasConnected() && !DatabaseToolkit.isFailedConnection()) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
        }
        
        
        if(DatabaseToolkit.hasConnected()) {

            int number = DatabaseToolkit.numberOfUsersUsingProduct(productName.toLowerCase());
            // Zero or any negative count gets the "no one" wording.
            if(number > 0) {
                return getResponseWithText("Number of customers who have bought " + productName + " in the last month " +
                        "is " + number);
            } else {
                return getResponseWithText("No one has bought " + productName + " in the last month");
            }

        } else
            return getResponseWithText("Sorry, I can't connect to the database");

    }

    /**
     * Takes no slots. numberOfMortgagesOffered is called with no arguments, so the period the
     * reply mentions is decided inside DatabaseToolkit.
     */
    private SpeechletResponse onNumberOfMortgagesOfferedIntent() {

        DatabaseToolkit.connect();

        while(!DatabaseToolkit.hasConnected() && !DatabaseToolkit.isFailedConnection()) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
        }


        if(DatabaseToolkit.hasConnected()) {

            int numberOfMortgagesOffered = DatabaseToolkit.numberOfMortgagesOffered();

            if(numberOfMortgagesOffered > 0)
                return getResponseWithText(numberOfMortgagesOffered + " mortgages were offered to users in the past month");
            else
                return getResponseWithText("No mortgages were offered to users in the last month");

        } else
            return getResponseWithText("Sorry, I can't connect to the database");
    }

    /**
     * Checks whether the spoken environment is up. A null value or "?" gets the list of names
     * before the database is contacted.
     */
    private SpeechletResponse onIsEnvUpIntent() {

        Map<String, Slot> slots = intent.getSlots();
        Slot envNameSlot = slots.get("environment");

        String envName = envNameSlot.getValue();
        
        if(envName == null || envName.equals("?"))
            return getResponseWithText("Sorry, I couldn't recognize environment name. Choose one of the following: Login, Finance, Development, MI, Office");

        DatabaseToolkit.connect();

        while(!DatabaseToolkit.hasConnected() && !DatabaseToolkit.isFailedConnection()) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
        }

        
        if(DatabaseToolkit.hasConnected()) {

            // EnvironmentName.valueOf needs an exact constant name, so only a value whose
            // lowercase form is a constant resolves. Any other text, such as one with a trailing
            // space, throws IllegalArgumentException and gets onIntent's generic reply.
            boolean isUp = DatabaseToolkit.isEnvironmentUp(EnvironmentName.valueOf(envName.toLowerCase()));
            if(isUp) {
                return getResponseWithText("Environment " + envName + " is up and running");
            } else {
                return getResponseWithText("Environment " + envName + " is not running");
            }

        } else
            return getResponseWithText("Sorry, I can't connect to the database");
        
    }

    /**
     * Needs both a bug type and an environment. Both are checked in that order before the database
     * is contacted.
     */
    private SpeechletResponse onNumberOfBugsOfTypeInEnvIntent() {

        Map<String, Slot> slots = intent.getSlots();
        Slot bugTypeNameSlot = slots.get("bugType");

        String bugTypeName = bugTypeNameSlot.getValue();
        BugType bugType;
        // Maps the five spoken exception names, ignoring case, to env_bugs_type_0 through
        // env_bugs_type_4 in the order the help text lists them. Any other name returns the list
        // of accepted names.
        if(bugTypeName.equalsIgnoreCase("Stack Overflow Exception"))
            bugType = BugType.env_bugs_type_0;
        else if(bugTypeName.equalsIgnoreCase("Array Index Out Of Bounds Exception"))
            bugType = BugType.env_bugs_type_1;
        else if(bugTypeName.equalsIgnoreCase("Class Cast Exception"))
            bugType = BugType.env_bugs_type_2;
        else if(bugTypeName.equalsIgnoreCase("Class Not Found Exception"))
            bugType = BugType.env_bugs_type_3;
        else if(bugTypeName.equalsIgnoreCase("SQL Exception"))
            bugType = BugType.env_bugs_type_4;
        else
            return getResponseWithText("Sorry, I couldn't recognize bug name. Choose one of the following: " +
                            "Stack Overflow Exception, " +
                            "Array Index Out Of Bounds Exception, " +
                            "Class Cast Exception, " +
                            "Class Not Found Exception, " +
                            "SQL Exception");

        Slot envNameSlot = slots.get("environment");

        String envName = envNameSlot.getValue();

        if(envName == null || envName.equals("?"))
            return getResponseWithText("Sorry, I couldn't recognize environment name. Choose one of the following: Login, Finance, Development, MI, Office");

        DatabaseToolkit.connect();

        while(!DatabaseToolkit.hasConnected() && !DatabaseToolkit.isFailedConnection()) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
        }

        
        if(DatabaseToolkit.hasConnected()) {

            // The environment resolves under the same lowercase valueOf rule as in
            // onIsEnvUpIntent.
            int number = DatabaseToolkit.numberOfBugsOfTypeInEnvironment(EnvironmentName.valueOf(envName.toLowerCase()), bugType);
            if(number > 0)
                return getResponseWithText("Number of bugs of type " + bugTypeName + " in environment " + envName + " is " + number);
            else
                return getResponseWithText("There are no bugs of type " + bugTypeName + " in environment " + envName);

        } else
            return getResponseWithText("Sorry, I can't connect to the database");
        
    }

    /**
     * Counts bugs in one environment. The name handling matches onIsEnvUpIntent.
     */
    private SpeechletResponse onNumberOfBugsInEnvIntent() {

        Map<String, Slot> slots = intent.getSlots();
        Slot envNameSlot = slots.get("environment");

        String envName = envNameSlot.getValue();

        if(envName == null || envName.equals("?"))
            return getResponseWithText("Sorry, I couldn't recognize environment name. Choose one of the following: Login, Finance, Development, MI, Office");


        DatabaseToolkit.connect();

        while(!DatabaseToolkit.hasConnected() && !DatabaseToolkit.isFailedConnection()) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
        }


        if(DatabaseToolkit.hasConnected()) {

            // An unknown environment name throws in valueOf only after the connection wait, and
            // the error reaches the generic reply.
            int number = DatabaseToolkit.numberOfBugsInEnvironment(EnvironmentName.valueOf(envName.toLowerCase()));

            if(number > 0)
                return getResponseWithText("Number of bugs in environment " + envName + " is " + number);
            else
                return getResponseWithText("Environment " + envName + " has no bugs");

        } else
            return getResponseWithText("Sorry, I can't connect to the database");

    }

    /**
     * Counts bugs of one type across environments. A null slot value gets the list of names here,
     * before the case-insensitive mapping.
     */
    private SpeechletResponse onNumberOfBugsOfTypeIntent() {

        Map<String, Slot> slots = intent.getSlots();
        Slot bugTypeNameSlot = slots.get("bugType");

        String bugTypeName = bugTypeNameSlot.getValue();

        if(bugTypeName == null)
            return getResponseWithText("Sorry, I couldn't recognize bug name. Choose one of the following: " +
                    "Stack Overflow Exception, " +
                    "Array Index Out Of Bounds Exception, " +
                    "Class Cast Exception, " +
                    "Class Not Found Exception, " +
                    "SQL Exception");

        BugType bugType;
        if(bugTypeName.equalsIgnoreCase("Stack Overflow Exception"))
            bugType = BugType.env_bugs_type_0;
        else if(bugTypeName.equalsIgnoreCase("Array Index Out Of Bounds Exception"))
            bugType = BugType.env_bugs_type_1;
        else if(bugTypeName.equalsIgnoreCase("Class Cast Exception"))
            bugType = BugType.env_bugs_type_2;
        else if(bugTypeName.equalsIgnoreCase("Class Not Found Exception"))
            bugType = BugType.env_bugs_type_3;
        else if(bugTypeName.equalsIgnoreCase("SQL Exception"))
            bugType = BugType.env_bugs_type_4;
        else
            return getResponseWithText("Sorry, I couldn't recognize bug name. Choose one of the following: " +
                    "Stack Overflow Exception, " +
                    "Array Index Out Of Bounds Exception, " +
                    "Class Cast Exception, " +
                    "Class Not Found Exception, " +
                    "SQL Exception");


        DatabaseToolkit.connect();

        while(!DatabaseToolkit.hasConnected() && !DatabaseToolkit.isFailedConnection()) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
        }

        
        if(DatabaseToolkit.hasConnected()) {

            // A count of zero or less gets the "no bugs" wording.
            int number = DatabaseToolkit.numberOfBugsOfType(bugType);
            if(number > 0)
                return getResponseWithText("Number of bugs of type " + bugTypeName + " is " + number);
            else
                return getResponseWithText("There are no bugs of type " + bugTypeName);

        } else
            return getResponseWithText("Sorry, I can't connect to the database");

    }

    /**
     * Only the exact lowercase "yes" counts as yes. "no" and any other recognised value reset
     * STAGE to NOT_LOGGED_IN from any stage.
     */
    private SpeechletResponse onYesNoIntent() {
        Map<String, Slot> slots = intent.getSlots();
        Slot yesNoSlot = slots.get("yesNo");
        String yesNo = yesNoSlot.getValue();

        if(yesNo == null || yesNo.equals("?")) {
            return getResponseWithText("Coundn't understand you, say yes or no");

        } else {
            if(yesNo.equals("yes")) {
                // STAGE is always set by onIntent, so equals is never called on null here.
                if(session.getAttribute("STAGE").equals("INPUT_WANT_TO_LOG_IN")) {
                    // Yes starts the PIN challenge as onLoginIntent does, but without logOut, so
                    // earlier attributes are not cleared.
                    session.setAttribute("STAGE", "INPUT_FIRST_PIN");
                    int position = 1 + (new Random()).nextInt(PIN_LENGTH);

                    session.setAttribute("pin1pos", position);
                    return getResponseWithText("Say pin digit at the position " + position);

                } else {
                    return getResponseWithText("Sorry, I didn't ask you such a question");
                }

            } else {
                session.setAttribute("STAGE", "NOT_LOGGED_IN");
                return getResponseWithText("Ok, what do you want to do instead?");
            }
        }
    }

    /**
     * Drives the four challenge steps of customer login. Each call stores the answer for the
     * current step, draws the next position and advances STAGE. The fourth answer completes the
     * position maps, looks up the user and sends the SMS code. In other stages it only says what
     * was expected.
     */
    private SpeechletResponse onCharIntent() {

        Map<String, Slot> slots = intent.getSlots();

        Slot charSlot = slots.get("char");
        String charSlotValue = charSlot.getValue();

        if (charSlotValue == null) {
            return getResponseWithText("Sorry, I couldn't recognize your words");

        } else if(charSlotValue.equals("?")) {
            return getResponseWithText("Sorry, I couldn't recognize your words");

        } else {

            // Only the PIN and password stages accept a character; each stage moves forward by
            // exactly one step.
            if (currentStage == Stage.INPUT_FIRST_PIN || currentStage == Stage.INPUT_SECOND_PIN) {

                boolean castOk;
                try {
                    // Integer.valueOf accepts any int text, so "12" or "-3" also passes; only text
                    // that is not an integer is rejected.
                    Integer.valueOf(charSlotValue);
                    castOk = true;
                } catch(Exception e) {
                    castOk = false;
                }

                if(!castOk) {
                    return getResponseWithText("Sorry, I couldn't recognise that digit, try again");

                } else {
                    int pinDigit = Integer.valueOf(charSlotValue);

                    if (currentStage == Stage.INPUT_FIRST_PIN) {
                        // Moves to the second PIN step and keeps the first digit under pin1.
                        session.setAttribute("STAGE", "INPUT_SECOND_PIN");
                        session.setAttribute("pin1", pinDigit);

                        int position = 1 + (new Random()).nextInt(PIN_LENGTH);
                        while (position == (Integer)session.getAttribute("pin1pos")) position = 1 + (new Random()).nextInt(PIN_LENGTH);

                        session.setAttribute("pin2pos", position);

                        SpeechletResponse response = newSimpleAskResponse("Now say pin digit at the position " + position);
                        response.setCard(createCard(appName, "Now say pin digit at the position " + position));

                        return response;
                    } else {
                        // After the second digit the challenge moves on to the password
                        // characters.
                        session.setAttribute("STAGE", "INPUT_FIRST_PASS");
                        session.setAttribute("pin2", pinDigit);

                        // Password positions run from 1 to 11 (1 + nextInt(MIN_PASS_LENGTH)) and
                        // do not depend on the PIN positions.
                        int position = 1 + (new Random()).nextInt(MIN_PASS_LENGTH);
                        session.setAttribute("pass1pos", position);

                        return getResponseWithText("Now say password character at the position " + position);
                    }
                }

            } else if (currentStage == Stage.INPUT_FIRST_PASS || currentStage == Stage.INPUT_SECOND_PASS) { //First or second password character

                char passChar;
                try {
                    // Uses the first character of the lowercased value, so both "B" and "bravo"
                    // give 'b'. An empty value throws, and the user is asked again without
                    // changing the stage.
                    passChar = charSlotValue.toLowerCase().toCharArray()[0];
                } catch(Exception e) {
                    return getResponseWithText("Sorry, I couldn't recognise that char, try again");
                }

                if (currentStage == Stage.INPUT_FIRST_PASS) {
                    // The next call then takes the final branch below.
                    session.setAttribute("STAGE", "INPUT_SECOND_PASS");

                    int position = 1 + (new Random()).nextInt(MIN_PASS_LENGTH);
                    while (position == (Integer)session.getAttribute("pass1pos")) position = 1 + (new Random()).nextInt(MIN_PASS_LENGTH);

                    session.setAttribute("pass2pos", position);
                    session.setAttribute("pass1", passChar);

                    return getResponseWithText("Now say password character at the position " + position);

                } else {
                    //This is the last letter

                    HashMap<Integer, Integer> pinMap = new HashMap<>();
                    // Maps each asked position to its digit; positions 2 and 4 with digits 7 and 1
                    // give {2=7, 4=1}.
                    pinMap.put((Integer)session.getAttribute("pin1pos"), (Integer)session.getAttribute("pin1"));
                    pinMap.put((Integer)session.getAttribute("pin2pos"), (Integer)session.getAttribute("pin2"));

                    // Maps positions to characters the same way, for example {3='b', 9='x'}. This
                    // map and pinMap go to UsersToolkit together with the full user list.
                    HashMap<Integer, Character> passMap = new HashMap<>();
                    passMap.put((Integer)session.getAttribute("pass1pos"), ((String)session.getAttribute("pass1")).toCharArray()[0]);
                    passMap.put((Integer)session.getAttribute("pass2pos"), passChar);

                    DatabaseToolkit.connect();

                    while(!DatabaseToolkit.hasConnected() && !DatabaseToolkit.isFailedConnection()) {
                        try {
                            Thread.sleep(50);
                        } catch(InterruptedException ex) {
                            ex.printStackTrace();
                        }
                    }

                    if(DatabaseToolkit.hasConnected()) {
                        // If several users match, the first one is taken.
                        LinkedList<User> matchingUsers = UsersToolkit.getUserByPinAndPassMasks(DatabaseToolkit.getUsers(),
                                pinMap, passMap);

                        if(!matchingUsers.isEmpty()) {
                            User user = matchingUsers.getFirst();

                            // From here the only way forward is onPhoneCodeIntent, which requires
                            // this stage.
                            session.setAttribute("STAGE", "INPUT_CODE");
                            session.setAttribute("USER_ID", user.getId());

                            // Four digits, each 0 to 9 from SecureRandom, are built as text, so a
                            // code such as 0427 keeps its leading zero.
                            SecureRandom codeRandom = new SecureRandom();
                            StringBuffer sb = new StringBuffer();
                            for(int i = 0; i < 4; i ++) {
                                sb.append(codeRandom.nextInt(10));
                            }

                            // The code goes to the user's stored phone number and is kept as
                            // SENT_CODE for onPhoneCodeIntent to compare.
                            SMSToolkit.sendSMS(user.getPhoneNumber(), "Your code is " + sb.toString());
                            session.setAttribute("SENT_CODE", sb.toString());

                            return getResponseWithText("SMS message with code was sent to you. Please tell what code have you got");

                        } else {
                            // No match: the stage becomes INPUT_WANT_TO_LOG_IN, so a yes restarts
                            // the PIN step.
                            session.setAttribute("STAGE", "INPUT_WANT_TO_LOG_IN");
                            return getResponseWithText("Sorry, I can't find user with that info. Do you want to try again?");
                        }

                    } else {
                        session.setAttribute("STAGE", "INPUT_WANT_TO_LOG_IN");
                        return getResponseWithText("Sorry, I can't connect to the database. Do you want to try again?");
                    }

                }

            } else {
                // The remaining stages, including LOGGED_IN and the code stages, get a reply that
                // depends on the stage.
                if (currentStage == Stage.NOT_LOGGED_IN)
                    return getResponseWithText("You are not intended to say character now, but that's what I've heard");
                else if (currentStage == Stage.INPUT_WANT_TO_LOG_IN) {
                    return getResponseWithText("Say yes or no");

                } else
                    return getResponseWithText("Sorry, I could not understand you");
            }
        }
    }



    /**
     * Before login it records which account was asked about and offers login. When logged in it
     * checks the idle timeout, reloads the user and speaks the chosen balance. During the
     * challenge steps it only says the caller is not logged in.
     */
    private SpeechletResponse onBalanceIntent() {

        if(currentStage == Stage.NOT_LOGGED_IN) {

            Map<String, Slot> slots = intent.getSlots();
            Slot accountNameSlot = slots.get("accountName");
            String accountName = accountNameSlot.getValue();

            // Set before the account check, so every branch here leaves the caller at the login
            // offer.
            session.setAttribute("STAGE", "INPUT_WANT_TO_LOG_IN");

            // With no account name nothing is written to INTENT_AFTER_LOGIN, so an earlier pending
            // question stays.
            if(accountName == null) {
                return getResponseWithText("You need to be logged in to get that information. " +
                        "Do you want to log in?");

            } else if(accountName.equalsIgnoreCase("Current"))
                session.setAttribute("INTENT_AFTER_LOGIN", "FINANCE_GET_BALANCE_CURRENT");
            else if(accountName.equalsIgnoreCase("Money Market"))
                session.setAttribute("INTENT_AFTER_LOGIN", "FINANCE_GET_BALANCE_MONEY_MARKET");
            else if(accountName.equalsIgnoreCase("Saving"))
                session.setAttribute("INTENT_AFTER_LOGIN", "FINANCE_GET_BALANCE_SAVING");
            else if(accountName.equalsIgnoreCase("Mortgage"))
                session.setAttribute("INTENT_AFTER_LOGIN", "FINANCE_GET_BALANCE_MORTGAGE");
            else
                session.setAttribute("INTENT_AFTER_LOGIN", "FINANCE_GET_BALANCE_UNKNOWN");

            return getResponseWithText("You need to be logged in to get that information. " +
                    "Do you want to log in?");


        } else if(currentStage == Stage.LOGGED_IN) {

            // Each successful login sets the timestamp together with LOGGED_IN, so the else branch
            // runs only if the two get out of step.
            if(session.getAttribute("LAST_LOGGED_IN_QUESTION_TIME") != null) {



                // For example, a last question at 1,000,000 ms and a current time of 1,900,001 ms
                // give 900,001, which is over the 900,000 limit, so the customer is logged out. A
                // gap of exactly 900,000 still passes.
                if(System.currentTimeMillis() - Long.parseLong((String)session.getAttribute("LAST_LOGGED_IN_QUESTION_TIME")) > MAX_LAST_LOGGED_IN_QUESTION_TIME) {

                    // logOut sets NOT_LOGGED_IN, and the next line replaces it so that a following
                    // yes starts a new PIN challenge.
                    logOut(session);
                    session.setAttribute("STAGE", "INPUT_WANT_TO_LOG_IN");
                    return getResponseWithText("Sorry, your session timed out," +
                            " you have to log in again. Do you want to do so?");
                } else {

                    DatabaseToolkit.connect();

                    while(!DatabaseToolkit.hasConnected() && !DatabaseToolkit.isFailedConnection()) {
                        try {
                            Thread.sleep(50);
                        } catch(InterruptedException ex) {
                            ex.printStackTrace();
                        }
                    }

                    if(DatabaseToolkit.hasConnected()) {
                        // This loads the user directly by id through DatabaseToolkit, whereas
                        // onPhoneCodeIntent filters the full list with UsersToolkit.
                        User user = DatabaseToolkit.getUserWithId((String) session.getAttribute("USER_ID"));


                        if(user != null) {
                            // Refreshed before answering, so the 15-minute window restarts with
                            // each successful question, including one with an unrecognised account
                            // name.
                            session.setAttribute("LAST_LOGGED_IN_QUESTION_TIME", String.valueOf(System.currentTimeMillis()));

                            Map<String, Slot> slots = intent.getSlots();
                            Slot accountNameSlot = slots.get("accountName");
                            String accountName = accountNameSlot.getValue();

                            //Getting balance for that user here
                            if(accountName == null) {

                                return getResponseWithText("Sorry, I couldn't recognize your words");

                            } else if(accountName.equals("?")) {

                                return getResponseWithText("Sorry, I couldn't recognize your words");

                            } else if(accountName.equalsIgnoreCase("Current")) {

                                // The cents use the same arithmetic as in onPhoneCodeIntent: 12.34
                                // gives 12 dollars and 1234 - 1200 = 34 cents.
                                return getResponseWithText("You current balance is " + (int) user.getCurrentBalance() + " dollars and " +
                                        ((int)Math.round(user.getCurrentBalance()*100)-(int)user.getCurrentBalance()*100) + " cents on your current account");

                            } else if(accountName.equalsIgnoreCase("Money Market")) {

                                return getResponseWithText("You money market balance is " + (int) user.getMoneyMarketBalance() + " dollars and " +
                                        ((int)Math.round(user.getMoneyMarketBalance()*100) - (int)user.getMoneyMarketBalance()*100) + " cents on your money market account");

                            } else if(accountName.equalsIgnoreCase("Mortgage")) {

                                return getResponseWithText("You have " + (int)user.getMortgageBalance() + " dollars and " +
                                        ((int)Math.round(user.getMortgageBalance()*100)-(int)user.getMortgageBalance()*100) + " cents left to pay");

                            } else if(accountName.equalsIgnoreCase("Saving")) {

                                return getResponseWithText("You have " + (int)user.getSavingBalance() + " dollars and " +
                                        ((int)Math.round(user.getSavingBalance()*100)-(int)user.getSavingBalance()*100) + " cents on your savings account");

                            } else {

                                // The unrecognised account name is spoken back to the user.
                                return getResponseWithText("Sorry, I couldn't understand you account name, I've heard " + accountName);

                            }

                        } else {
                            session.setAttribute("STAGE", "INPUT_WANT_TO_LOG_IN");
                            return getResponseWithText("Sorry, I can't find user with given id. Do you want to try again?");
                        }

                    } else {
                        session.setAttribute("STAGE", "INPUT_WANT_TO_LOG_IN");
                        return getResponseWithText("Sorry, I can't connect to the database. Do you want to try again?");
                    }

                }
            } else {
                return getResponseWithText("Error, unknown last login time");
            }
        } else {
            return getResponseWithText("Sorry, you are not logged in");
        }
    }

    /**
     * Follows the same flow as onBalanceIntent, with a fixed pending intent and one reply built
     * from getSpendPercentage.
     */
    private SpeechletResponse onSpendSummaryIntent() {
        if(currentStage == Stage.NOT_LOGGED_IN) {

            session.setAttribute("STAGE", "INPUT_WANT_TO_LOG_IN");

            // Always records the spend summary as the pending question, replacing any balance
            // question stored before.
            session.setAttribute("INTENT_AFTER_LOGIN", "FINANCE_GET_SPEND_SUMMARY");

            return getResponseWithText("You need to be logged in to get that information. " +
                    "Do you want to log in?");

        } else if(currentStage == Stage.LOGGED_IN) {

            if(session.getAttribute("LAST_LOGGED_IN_QUESTION_TIME") != null) {

                if(System.currentTimeMillis() - Long.parseLong((String)session.getAttribute("LAST_LOGGED_IN_QUESTION_TIME")) > MAX_LAST_LOGGED_IN_QUESTION_TIME) {

                    logOut(session);
                    session.setAttribute("STAGE", "INPUT_WANT_TO_LOG_IN");
                    return getResponseWithText("Sorry, your session timed out," +
                            " you have to log in again. Do you want to do so?");
                } else {

                    DatabaseToolkit.connect();

                    while(!DatabaseToolkit.hasConnected() && !DatabaseToolkit.isFailedConnection()) {
                        try {
                            Thread.sleep(50);
                        } catch(InterruptedException ex) {
                            ex.printStackTrace();
                        }
                    }


                    if(DatabaseToolkit.hasConnected()) {
                        User user = DatabaseToolkit.getUserWithId((String) session.getAttribute("USER_ID"));

                        if(user != null) {
                            // Refreshes the idle window in the same way as onBalanceIntent.
                            session.setAttribute("LAST_LOGGED_IN_QUESTION_TIME", String.valueOf(System.currentTimeMillis()));

                            return getResponseWithText("You spent " + user.getSpendPercentage());

                        } else {
                            session.setAttribute("STAGE", "INPUT_WANT_TO_LOG_IN");
                            return getResponseWithText("Sorry, I can't find user with given id. Do you want to log in again");
                        }

                    } else {
                        session.setAttribute("STAGE", "INPUT_WANT_TO_LOG_IN");
                        return getResponseWithText("Sorry, I can't connect to the database. Do you want to try again?");
                    }
                }
            } else {
                return getResponseWithText("Error, unknown last login time");
            }

        } else {
            return getResponseWithText("Sorry, you are not logged in");
        }
    }
    /**
     * Removes the identity, the stored challenge answers and positions, and the login timestamp,
     * then sets NOT_LOGGED_IN. SENT_CODE, INTENT_AFTER_LOGIN and the worker attributes are left as
     * they are.
     */
    private void logOut(Session session) {
        session.removeAttribute("LAST_LOGGED_IN_QUESTION_TIME");
        session.removeAttribute("USER_ID");
        session.removeAttribute("pin1");
        session.removeAttribute("pin2");
        session.removeAttribute("pass1");
        session.removeAttribute("pin1pos");
        session.removeAttribute("pin2pos");
        session.removeAttribute("pass1pos");
        session.removeAttribute("pass2pos");

        session.setAttribute("STAGE", "NOT_LOGGED_IN");
    }

    /**
     * The standard reply: an ask response that keeps the session open, with the same text as the
     * reprompt and a card titled with appName.
     */
    private SpeechletResponse getResponseWithText(String text) {
        SpeechletResponse response = newSimpleAskResponse(text);
        response.setCard(createCard(appName, text));

        return response;
    }

    /**
     * Same as getResponseWithText, but marks the session to end after speaking.
     */
    private SpeechletResponse getEndingResponseWithText(String text) {
        SpeechletResponse response = newSimpleAskResponse(text);
        response.setShouldEndSession(true);
        response.setCard(createCard(appName, text));

        return response;
    }

    /**
     * Single-argument form, which always uses appName as the title.
     */
    private Card createCard(String cardText) {
        SimpleCard card = new SimpleCard();
        card.setTitle(appName);
        card.setContent(cardText);

        return card;
    }

    private Card createCard(String cardTitle, String cardText) {
        SimpleCard card = new SimpleCard();
        card.setTitle(cardTitle);
        card.setContent(cardText);

        return card;
    }

    /**
     * Builds the main speech and the reprompt independently, as SSML or plain text according to
     * the two flags, and wraps them with SpeechletResponse.newAskResponse, which keeps the session
     * open for the next utterance.
     */
    private SpeechletResponse newAskResponse(String stringOutput, boolean isOutputSsml,
                                             String repromptText, boolean isRepromptSsml) {
        OutputSpeech outputSpeech, repromptOutputSpeech;
        if (isOutputSsml) {
            outputSpeech = new SsmlOutputSpeech();
            ((SsmlOutputSpeech) outputSpeech).setSsml(stringOutput);

        } else {
            outputSpeech = new PlainTextOutputSpeech();
            ((PlainTextOutputSpeech) outputSpeech).setText(stringOutput);
        }

        if (isRepromptSsml) {
            repromptOutputSpeech = new SsmlOutputSpeech();
            ((SsmlOutputSpeech) repromptOutputSpeech).setSsml(repromptText);

        } else {
            repromptOutputSpeech = new PlainTextOutputSpeech();
            ((PlainTextOutputSpeech) repromptOutputSpeech).setText(repromptText);
        }

        Reprompt reprompt = new Reprompt();
        reprompt.setOutputSpeech(repromptOutputSpeech);
        return SpeechletResponse.newAskResponse(outputSpeech, reprompt);
    }

    /**
     * Plain text with a separate, shorter reprompt.
     */
    private SpeechletResponse newSimpleAskResponse(String longStringOutput, String shortStringOutput) {
        return newAskResponse(longStringOutput, false, shortStringOutput, false);
    }

    /**
     * Uses the same plain text as both the speech and the reprompt.
     */
    private SpeechletResponse newSimpleAskResponse(String stringOutput) {
        return newAskResponse(stringOutput, false, stringOutput, false);
    }
}
