/* Data shared by the model, e.g. user names or product lists. */
var greetings = ["Hello", "Hi"];
