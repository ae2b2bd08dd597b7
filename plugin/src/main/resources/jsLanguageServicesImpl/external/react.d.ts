/* The React typings that the plug-in ships in its language services folder (plainest form: the version only). */
export declare const version: string;
