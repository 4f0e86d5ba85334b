/*
 * Wraps a string that toString renders in angle brackets, as <text>, for kind 1; the no-argument
 * kind 0 falls back to Object.toString.
 */
package app.ads;

public final class BracketedText {

    public String text;
    public final int kind;

    public BracketedText (String text){
        this.kind = 1;
        this.text = text;
    }

    public BracketedText (){
        this.kind = 0;
    }

    @Override
    public String toString() {
        switch (this.kind) {
            case 1:
                return "<" + this.text + ">";

        }
        return super.toString();
    }
}
