/*
 * Gives each device setting a numeric identifier and a record of how its last set attempt ended.
 * Subclasses decode and encode their own value through CsiMessage and render it as text.
 */
package com.calrivik.coratools.cora.settings;

import com.calrivik.coratools.messaging.CsiMessage;

public abstract class SettingBase 
{

    /**
     * Each constant carries a fixed code from zero to six.
     */
    public enum SetOutcome {
        outcome_no_attempt_made(0),
        outcome_set(1),
        outcome_read_only(2),
        outcome_locked(3),
        outcome_invalid_value(4),
        outcome_unsupported(5),
        outcome_network_locked(6);
        SetOutcome(int value) {this.value = value;} private int value;
    };
    
    private int identifier;
    /**
     * Starts as outcome_no_attempt_made and changes only through set_set_outcome.
     */
    SetOutcome set_outcome;
    
    public SettingBase(int identifier_) {identifier = identifier_; set_outcome = SetOutcome.outcome_no_attempt_made;}
    public int get_identifier() {return identifier;}
    public SetOutcome get_set_outcome() {return set_outcome;}
    public void set_set_outcome(SetOutcome outcome) {set_outcome = outcome;}
    
    public abstract void read(CsiMessage message) throws CsiMessage.MessageException;
    public abstract void write(CsiMessage message);
    
    public abstract String format();
}
