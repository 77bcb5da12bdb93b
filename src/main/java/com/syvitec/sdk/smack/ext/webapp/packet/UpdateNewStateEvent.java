/*
 * Event that carries, for each app, whether it is flagged new. AppAgentEventProvider builds each
 * AppNewState with newAppNewState, sets isNew from the isNew element, then adds it with
 * addNewState. Reads go through getStates, which returns the live list, or an immutable empty list
 * if the field is null.
 */
package com.syvitec.sdk.smack.ext.webapp.packet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UpdateNewStateEvent extends BaseEvent {

    private List<AppNewState> states = new ArrayList<>();

    /**
     * Only constructs the state; it is not part of this event until it is passed to addNewState.
     */
    public AppNewState newAppNewState(String agentId){
        return new AppNewState(agentId);
    }

    public List<AppNewState> getStates() {
        if (states == null){
            return Collections.emptyList();
        }else {
            return states;
        }
    }

    public void addNewState(AppNewState state){
        if (states == null){
            states = new ArrayList<>();
        }
        states.add(state);
    }

    @Override
    public CharSequence toXML() {
        StringBuilder sb = new StringBuilder();

        return sb.toString();
    }

    /**
     * Prints the raw field, so a nulled list shows as null rather than as the empty list that
     * getStates returns.
     */
    @Override
    public String toString() {
        return "UpdateNewStateEvent{" +
                "states=" + states +
                '}';
    }

    /**
     * Pairs an agent id, taken from the app element's jid attribute, with a new flag that stays
     * false unless set. The constructor stores the given id as is, including null.
     */
    public static class AppNewState{

        private String agentId = "";

        private boolean isNew = false;

        public AppNewState(String agentId) {
            this.agentId = agentId;
        }

        public String getAgentId() {
            return agentId;
        }

        public void setAgentId(String agentId) {
            this.agentId = agentId;
        }

        public boolean isNew() {
            return isNew;
        }

        public void setIsNew(boolean aNew) {
            isNew = aNew;
        }

        @Override
        public String toString() {
            return "AppNewState{" +
                    "agentId='" + agentId + '\'' +
                    ", isNew=" + isNew +
                    '}';
        }
    }
}
