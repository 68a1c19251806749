package lisp;

import java.util.Hashtable;

public final class Environment {
	private Hashtable bindings;
	private Environment parent;
	/** Constructor for a fresh frame with TRUE and NIL bound. */
	Environment() {
		bindings = new Hashtable(50);
		bindings.put(Symbol.TRUE, new Node(Symbol.TRUE));
		bindings.put(Symbol.NIL, new Node(Symbol.NIL));
		parent = null;
	}
	/** Private constructor. */
	private Environment(Hashtable ht) {
		bindings = ht;
		parent = null;
	}
	
	/**
	 * The child does not point at this frame directly; it stores this frame's table under
	 * "#parent" and inherits this frame's parent, so lookups chain through tables.
	 */
	public final Environment newChild() {
        Environment child = new Environment();

        child.bindings.put("#parent", this.bindings);

        child.parent = this.parent;

        return child;
    }

	/** Find the macro bound to a symbol (stored under an "@@" prefix). */
	public final Node lookupMacro(Symbol sym) {
		return lookup(Symbol.intern("@@"+sym.toString()));
	}
	/** Find the value bound to a symbol, or null. */
	public final Node lookup(Symbol sym) {
		Node datum;
		// The parent environment is searched before the table chain, so a parent binding hides a
		// nearer one with the same symbol.
		if (this.parent != null && (datum = this.parent.lookup(sym)) != null) {
			return datum;
		}
		// Follows "#parent" links outward; the first table holding the symbol wins.
		for (Hashtable bind = bindings; bind != null; bind = (Hashtable) bind.get("#parent")) {
			if (bind.containsKey(sym)) {
				return (Node) bind.get(sym);
			}
		}
		return null;
	}
	/** Add a binding to this frame. */
	public final void define(Symbol sym, Node datum) {
		if (sym.isPlain()) {
            bindings.put(sym, datum);
        }
        else {
            throw new ApduExecutionException(1);
        }
	}

    public final void set(Symbol sym, Node datum) {
        if (sym.isPlain()) {
            // The returned Environment wraps the actual table, so the put lands in the shared
            // frame rather than in a copy.
            Environment frame = this.findFrame(sym); // The frame that holds the symbol, or the global one.
            frame.bindings.put(sym, datum);
        }
        else {
            throw new ApduExecutionException(1, sym);
        }
    }
	/** Add a macro to this frame. */
	public final void defineMacro(Symbol sym, Node datum) {
		if (sym.isPlain()) {
            set(Symbol.intern("@@"+sym.toString()), datum);
            datum.setEnvironment(this);
        }
        else {
            throw new ApduExecutionException(1, sym);
        }
    }
	/** Designate the frame a binding for the symbol belongs to.
        ~
         Return: the Environment object wrapping that frame. */
    private Environment findFrame(Symbol sym) {
        Environment env;

        if (parent != null && (env = parent.findFrame(sym)) != null) return env; // Descend first.

        for (Hashtable table = bindings; ; table = (Hashtable) table.get("#parent")) {
            if (table.containsKey(sym)) {
                return new Environment(table);
            }
            // A symbol found nowhere is assigned in the outermost table, the one without a
            // "#parent" entry.
            if (!table.containsKey("#parent")) return new Environment(table); // Global.
        }
    }
	/** Return true if symbol is bound in this environment. */
	public final boolean isBound(Symbol sym) {
		Hashtable bindings_ = bindings;
		while (true) {
			if (bindings_ != null) {
				if (bindings_.containsKey(sym)) return true;
				bindings_ = (Hashtable) bindings_.get("#parent");
			}
			else break;
		}
		return false;
	}
	/** Return the bindings of this frame as text. */
	public final String toString() {
		return bindings.toString();
	}
}
