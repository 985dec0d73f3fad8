/*
 * Pairs a command with the data values posted for it.
 */
package oracle.cloud.mobile.engine;

class CommandResult<Data> {
    final Command mCommand;
    final Data[] mData;

    CommandResult(Command command, Data... data) {
        mCommand = command;
        mData = data;
    }
}
