/*
 * Maps a stream of player events onto a small analytics state machine and turns each step into
 * messages on an Android Handler. A caller feeds Event values to advance, and the current State
 * looks up an Action and the next State for that event, running the action first. Actions post
 * one-shot analytics events, schedule or cancel recurring timers, or post a reset, all through the
 * same Handler. The pending timer messages on that Handler's queue are the only state carried
 * between transitions besides the current State. The State tables must be filled before the first
 * advance.
 */
package com.amazonaws.ivs.player;

import android.os.Handler;

import java.util.EnumMap;
import java.util.concurrent.ThreadLocalRandom;

/**
 * Drives the analytics state machine and triggers events.
 *
 * @hide
 */
class PlayerStateTracker {

    /**
     * Inputs to the state machine. Every State table has an entry for each of these six values, so
     * any of them may be passed to advance in any state.
     */
    enum Event {
        BUFFERING,
        ERROR,
        IDLE,
        LOAD,
        PLAYING,
        CONTROL
    }

    /**
     * Target of every Action. Recurring timers exist only as pending messages on its queue, and
     * removing them relies on matching the same what code and Analytics.Event constant used when
     * posting.
     */
    private final Handler handler;
    private State currentState;

    PlayerStateTracker(final Handler handler) {
        // Ensure that State class is initialized.
        State.initialize();

        this.handler = handler;
        // Starting in IDLE means a PLAYING event before any LOAD goes straight to PLAY with
        // START_MINUTE_WATCHED, not VIDEO_PLAY.
        this.currentState = State.IDLE;
    }

    void advance(final PlayerStateTracker.Event playerEvent) {
        // Example: in PLAY, BUFFERING posts BUFFER_EMPTY, schedules BUFFER_2_SECS for 2000 ms
        // later with a 2000 ms interval, and the state becomes BUFFER.
        currentState = currentState.actAndTransition(playerEvent, handler);
    }

    // Do something (timer / event fan control).
    // Handler message codes: 1 = event, 2 = recurring event, 3 = reset.
    enum Action {
        NOOP {
            @Override
            void go(Handler handler) {
            }
        },
        CANCEL_BUFFER_TIMER {
            @Override
            void go(Handler handler) {
                // Leaves MINUTE_WATCHED pending, so a CONTROL during buffering stops only the
                // buffer timer.
                handler.removeMessages(2, Analytics.Event.BUFFER_2_SECS);
            }
        },
        CANCEL_TIMERS {
            @Override
            void go(Handler handler) {
                removeRecurringEvents(handler);
            }
        },
        SEND_BUFFER_EMPTY {
            @Override
            void go(Handler handler) {
                handleEvent(handler, Analytics.Event.BUFFER_EMPTY);
                // The first BUFFER_2_SECS is due 2000 ms after BUFFER_EMPTY and carries 2000 as
                // its interval. Refill, error, idle, load and control actions each remove it.
                handleRecurringEvent(handler, Analytics.Event.BUFFER_2_SECS, 2000, 2000);
            }
        },
        SEND_BUFFER_REFILL {
            @Override
            void go(Handler handler) {
                // Removing the timer before posting BUFFER_REFILL keeps a still-pending
                // BUFFER_2_SECS from being delivered after the refill.
                handler.removeMessages(2, Analytics.Event.BUFFER_2_SECS);
                handleEvent(handler, Analytics.Event.BUFFER_REFILL);
            }
        },
        SEND_VIDEO_ERROR {
            @Override
            void go(Handler handler) {
                removeRecurringEvents(handler);
                handleEvent(handler, Analytics.Event.VIDEO_ERROR);
            }
        },
        SEND_VIDEO_INIT {
            @Override
            void go(Handler handler) {
                removeRecurringEvents(handler);
                // Both recurring timers are cleared and the reset is queued ahead of VIDEO_INIT,
                // so a new load begins with no timers pending.
                handler.sendEmptyMessage(3);
                handleEvent(handler, Analytics.Event.VIDEO_INIT);
            }
        },
        SEND_VIDEO_PLAY {
            @Override
            void go(Handler handler) {
                // nextInt(1, 60) returns 1 to 59, so the first MINUTE_WATCHED is due 1000 to 59000
                // ms after VIDEO_PLAY (for example, 37 gives 37000 ms), with a 60000 ms interval
                // after that.
                handleEvent(handler, Analytics.Event.VIDEO_PLAY);
                // Start MINUTE_WATCHED event, but wait in increment of seconds for up to a minute.
                handleRecurringEvent(handler, Analytics.Event.MINUTE_WATCHED, ThreadLocalRandom.current().nextInt(1, 60) * 1000, 60000);
            }
        },
        START_MINUTE_WATCHED {
            @Override
            void go(Handler handler) {
                // Only schedule MINUTE_WATCHED if it is not already pending,
                // so toggling between states does not restart it.
                if (!handler.hasMessages(2, Analytics.Event.MINUTE_WATCHED)) {
                    // Used when playback resumes from IDLE or INTERRUPT. The first tick waits a
                    // full 60000 ms, unlike the randomised start after LOAD.
                    handleRecurringEvent(handler, Analytics.Event.MINUTE_WATCHED, 60000, 60000);
                }
            }
        };

        /**
         * Each constant's go only posts or removes Handler messages; none reads or changes the
         * tracker's current state.
         */
        abstract void go(Handler handler);

        /**
         * Clears both recurring timers. One-shot events already posted with code 1 stay queued.
         */
        protected void removeRecurringEvents(Handler handler) {
            handler.removeMessages(2, Analytics.Event.MINUTE_WATCHED);
            handler.removeMessages(2, Analytics.Event.BUFFER_2_SECS);
        }

        protected void handleEvent(Handler handler, Analytics.Event event) {
            // Posted with no delay, with the Analytics.Event as the message obj.
            handler.sendMessage(handler.obtainMessage(1, event));
        }

        protected void handleRecurringEvent(Handler handler, Analytics.Event event, int startDelay, int delay) {
            // arg1 carries the repeat interval and arg2 is -1. startDelay only sets when this
            // first message is due. The Analytics.Event in obj is what removeMessages(2, event)
            // later matches.
            handler.sendMessageDelayed(handler.obtainMessage(2, delay, -1, event), startDelay);
        }
    }

    // State machine
    // The state variable controls event behavior:
    // * transitions to new states
    // * action (nothing or one of the timer/event fans)
    enum State {
        /**
         * Reached only from PLAY on BUFFERING. PLAYING here reports BUFFER_REFILL rather than
         * VIDEO_PLAY.
         */
        BUFFER {
            @Override
            protected void initStateTransitions() {
                stateTransitions.put(Event.BUFFERING, BUFFER);
                stateTransitions.put(Event.ERROR, IDLE);
                stateTransitions.put(Event.IDLE, IDLE);
                stateTransitions.put(Event.LOAD, LOAD);
                stateTransitions.put(Event.PLAYING, PLAY);
                stateTransitions.put(Event.CONTROL, INTERRUPT);
            }

            @Override
            protected void initEventActions() {
                eventActions.put(Event.BUFFERING, Action.NOOP);
                eventActions.put(Event.ERROR, Action.SEND_VIDEO_ERROR);
                eventActions.put(Event.IDLE, Action.CANCEL_TIMERS);
                eventActions.put(Event.LOAD, Action.SEND_VIDEO_INIT);
                eventActions.put(Event.PLAYING, Action.SEND_BUFFER_REFILL);
                eventActions.put(Event.CONTROL, Action.CANCEL_BUFFER_TIMER);
            }
        },
        /**
         * BUFFERING and CONTROL report nothing here, though CONTROL still moves the machine to
         * INTERRUPT.
         */
        IDLE {
            @Override
            protected void initStateTransitions() {
                stateTransitions.put(Event.BUFFERING, IDLE);
                stateTransitions.put(Event.ERROR, IDLE);
                stateTransitions.put(Event.IDLE, IDLE);
                stateTransitions.put(Event.LOAD, LOAD);
                stateTransitions.put(Event.PLAYING, PLAY);
                stateTransitions.put(Event.CONTROL, INTERRUPT);
            }

            @Override
            protected void initEventActions() {
                eventActions.put(Event.BUFFERING, Action.NOOP);
                eventActions.put(Event.ERROR, Action.SEND_VIDEO_ERROR);
                eventActions.put(Event.IDLE, Action.NOOP);
                eventActions.put(Event.LOAD, Action.SEND_VIDEO_INIT);
                eventActions.put(Event.PLAYING, Action.START_MINUTE_WATCHED);
                eventActions.put(Event.CONTROL, Action.NOOP);
            }
        },
        INTERRUPT {
            @Override
            protected void initStateTransitions() {
                stateTransitions.put(Event.BUFFERING, INTERRUPT);
                stateTransitions.put(Event.ERROR, IDLE);
                stateTransitions.put(Event.IDLE, IDLE);
                stateTransitions.put(Event.LOAD, LOAD);
                stateTransitions.put(Event.PLAYING, PLAY);
                stateTransitions.put(Event.CONTROL, INTERRUPT);
            }

            @Override
            protected void initEventActions() {
                eventActions.put(Event.BUFFERING, Action.NOOP);
                eventActions.put(Event.ERROR, Action.SEND_VIDEO_ERROR);
                // MINUTE_WATCHED can still be pending after PLAY moved here on CONTROL, so going
                // idle clears it.
                eventActions.put(Event.IDLE, Action.CANCEL_TIMERS);
                eventActions.put(Event.LOAD, Action.SEND_VIDEO_INIT);
                eventActions.put(Event.PLAYING, Action.START_MINUTE_WATCHED);
                eventActions.put(Event.CONTROL, Action.NOOP);
            }
        },
        /**
         * IDLE, BUFFERING and CONTROL keep the machine in LOAD without action, so only PLAYING
         * (sending VIDEO_PLAY) or ERROR leaves it, apart from another LOAD.
         */
        LOAD {
            @Override
            protected void initStateTransitions() {
                stateTransitions.put(Event.BUFFERING, LOAD);
                stateTransitions.put(Event.ERROR, IDLE);
                stateTransitions.put(Event.IDLE, LOAD);
                stateTransitions.put(Event.LOAD, LOAD);
                stateTransitions.put(Event.PLAYING, PLAY);
                stateTransitions.put(Event.CONTROL, LOAD);
            }

            @Override
            protected void initEventActions() {
                eventActions.put(Event.BUFFERING, Action.NOOP);
                eventActions.put(Event.ERROR, Action.SEND_VIDEO_ERROR);
                eventActions.put(Event.IDLE, Action.NOOP);
                eventActions.put(Event.LOAD, Action.SEND_VIDEO_INIT);
                eventActions.put(Event.PLAYING, Action.SEND_VIDEO_PLAY);
                eventActions.put(Event.CONTROL, Action.NOOP);
            }
        },
        /**
         * A repeated PLAYING is a NOOP, so the running MINUTE_WATCHED timer keeps its schedule.
         */
        PLAY {
            @Override
            protected void initStateTransitions() {
                stateTransitions.put(Event.BUFFERING, BUFFER);
                stateTransitions.put(Event.ERROR, IDLE);
                stateTransitions.put(Event.IDLE, IDLE);
                stateTransitions.put(Event.LOAD, LOAD);
                stateTransitions.put(Event.PLAYING, PLAY);
                stateTransitions.put(Event.CONTROL, INTERRUPT);
            }

            @Override
            protected void initEventActions() {
                eventActions.put(Event.BUFFERING, Action.SEND_BUFFER_EMPTY);
                eventActions.put(Event.ERROR, Action.SEND_VIDEO_ERROR);
                eventActions.put(Event.IDLE, Action.CANCEL_TIMERS);
                eventActions.put(Event.LOAD, Action.SEND_VIDEO_INIT);
                eventActions.put(Event.PLAYING, Action.NOOP);
                eventActions.put(Event.CONTROL, Action.NOOP);
            }
        };

        /**
         * Filled by initialize, through methods called after all constants exist, so a table can
         * name constants declared later, such as PLAY from BUFFER. Until then get returns null and
         * actAndTransition would throw.
         */
        protected EnumMap<Event, State> stateTransitions = new EnumMap<Event, State>(Event.class);
        protected EnumMap<Event, Action> eventActions = new EnumMap<Event, Action>(Event.class);

        protected abstract void initStateTransitions();

        protected abstract void initEventActions();

        /**
         * Each new tracker calls this again, which overwrites every entry with the same value and
         * leaves the tables unchanged.
         */
        static void initialize() {
            for (final State state : State.values()) {
                state.initStateTransitions();
                state.initEventActions();
            }
        }

        State actAndTransition(Event event, Handler handler) {
            // The action comes from the state being left. For example, PLAYING in LOAD sends
            // VIDEO_PLAY, while PLAYING in PLAY does nothing.
            eventActions.get(event).go(handler);
            final State nextState = stateTransitions.get(event);
            Logging.d("PlayerStateTracker transition: (" + event + ") " + this + "->" + nextState);
            return nextState;
        }
    }
}
