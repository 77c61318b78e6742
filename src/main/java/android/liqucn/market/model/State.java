package android.liqucn.market.model;

public class State {
}
