package com.ralvaza.connectors;

import java.util.Optional;

/**
 * Database connection holding an optional state object.
 */
public class DatabaseConnection {
    /**
     * Always set by a constructor and never null: either wraps a state object or is empty.
     */
    private Optional<Object> state;

    public DatabaseConnection(final Object state) {
        // Optional.of throws NullPointerException on null state; use the no-argument constructor
        // for a connection with no state.
        this.state = Optional.of(state);
    }

    // Constructor for derived
    public DatabaseConnection() {
        this.state = Optional.empty();
    }

    public Optional<Object> getState() {
        return state;
    }
}
