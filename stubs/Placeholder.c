/*
 * Stand-in: an empty shared library in place of each of the maker's closed native emulator
 * libraries and plug-ins (Configuration, CommandEmulator, TargetAction, GenericAction,
 * StarLineModeSE, StarTSPTC, CropGAF, MergeGAF, WallMountGAF, CmdSubPP, AddImageGAF).
 * It holds no code: it only lets CommandEmulator install them and the JNI stand-in load them.
 */
